/**
 * One character card: id names the character it shows, name and pattern (the answers to the
 * question rows) are filled by CardGameScreen.initCards, and selected is true while it stands.
 */
public final class Card {
   public byte id;
   public String name;
   /**
    * Indexed by question row, then column.
    */
   public boolean[][] pattern;
   /**
    * Cleared when the card is knocked down.
    */
   public boolean selected;

   public Card(byte id) {
      this.id = id;
   }
}
