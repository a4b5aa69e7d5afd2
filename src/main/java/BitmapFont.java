/*
 * Renders text from glyphs cut out of the font.png atlas, which holds 8x12-pixel cells in rows 12
 * pixels apart: uppercase, then lowercase, then digits with punctuation, then umlauts. drawText
 * maps each character to a cell and advances 8 pixels per character. drawTextCentered shifts the
 * start left by half the total width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
  public Image fontImage;
  public static int getLineHeight() { return 12; }

  public BitmapFont(int fontStyle, int fontSize) { // Ignore Style, ignore Size
    fontImage = null;
    try {
      // A failed load is only logged, which leaves fontImage null.
      fontImage = Image.createImage("/font.png");
    } catch(Exception ex1) {
      ex1.printStackTrace();
      System.out.println("Font: Ex1: "+ex1.toString());
    }
  }

  public final void drawText(String text, Graphics g, int x, int y) {
    char c;
    int cx, cy;
    for(int i = 0; i < text.length(); ++i) {
      c = text.charAt(i);
      // The default row is the digit row at y 24, which also holds the punctuation glyphs; cy
      // carries a one-pixel offset that is removed when drawing.
      cy = 1 + 12 * 2; 
      if((c >= 'A') && (c <= 'Z')) {
        // For example, 'C' gives cx 16, which is the third cell of row 0.
        cx = (c-'A')*8;
        cy = 1 + 12 * 0;
      } else {
        if((c >= 'a') && (c <= 'z')) {
          cx = (c-'a')*8;
          cy = 1 + 12 * 1;
        } else if((c >= '0') && (c <= '9')) {
          cx = (c-'0')*8;
          cy = 1 + 12 * 2;
        } else {
          switch(c) {
            case '.': cx = 176 ; break;
            case '-': cx = 184 ; break;
            case ',': cx = 168 ; break;
            case '+': cx = 160 ; break;
            case 0x00E4/*ä*/: cx = 0 ; cy = 1 + 12*3; break;
            case 0x00F6/*ö*/: cx = 1*8 ; cy = 1 + 12*3; break;
            case 0x00FC/*ü*/: cx = 2*8 ; cy = 1 + 12*3; break;
            // -1 marks a blank: nothing is drawn, but x still advances.
            case ' ': cx = -1; break;
            case '?': cx = 144 ; break;
            case '=': cx = 136 ; break;
            case '/': cx = 112 ; break;
            case ')': cx = 128 ; break;
            case '(': cx = 120 ; break;
            case '\'': cx = 104 ; break;
            case '"': cx = 88 ; break;
            case '!': cx = 80 ; break;
            case '*': cx = 152 ; break;
            case '%': cx = 96 ; break;
            case ':': cx = 200 ; break;
            case ';': cx = 192 ; break;
            default: cx = 160; break; // Nur Notnagel
          }
        }
      }
      if(cx != -1)
        g.drawRegion(fontImage, cx, cy-1, 8, 12, 0, x, y, 0);
      x += 8;
    }}

  public final void drawTextCentered(String text, Graphics g, int x, int y) {
    // 8*length/2 is half the text width; for example, 5 characters start 20 pixels left of x.
    drawText(text, g, x-(8*text.length()/2), y);
  }
}
