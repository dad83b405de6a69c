package com.borland.dbtools.dsx;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Stand-in for an outside library that can't be had: a PrintStream whose text is appended to a
 * text area, each line as it ends, up to a limit of characters past which the rest is dropped.
 * The owner window is repainted when text arrives.
 */
public class VerifierStreamHandler extends PrintStream
{
  public VerifierStreamHandler(JTextArea area, Component owner, int maxChars) {
    super(new AreaStream(area, owner, maxChars), true);
  }

  private static final class AreaStream extends OutputStream
  {
    private final JTextArea area;
    private final Component owner;
    private int room;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    AreaStream(JTextArea area, Component owner, int maxChars) {
      this.area = area;
      this.owner = owner;
      room = maxChars;
    }

    public void write(int b) {
      line.write(b);
      if (b == '\n')
        flush();
    }

    public void flush() {
      if (line.size() == 0)
        return;
      String s = line.toString();
      line.reset();
      if (room <= 0)
        return;
      final String text = s.length() > room ? s.substring(0, room) : s;
      room -= text.length();
      Runnable append = new Runnable() {
        public void run() {
          area.append(text);
          if (owner != null)
            owner.repaint();
        }
      };
      if (SwingUtilities.isEventDispatchThread())
        append.run();
      else
        SwingUtilities.invokeLater(append);
    }
  }
}
