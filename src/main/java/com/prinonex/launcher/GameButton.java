/*
 * Draws one game as a clickable card sized for a tile image with the game's title and blurb under
 * it, or as a shorter text-only card for bonus games. Mouse, key and focus listeners set the hover
 * and pressed flags and repaint, and paintComponent reads those flags together with focus
 * ownership to pick colors and the accent border. A mouse click runs the callback on release only
 * if the press began on the card; Enter or Space runs it at once. Titles are shortened by fitLine,
 * and blurbs are word-wrapped by wrap, which also uses fitLine for its last line.
 */
package com.prinonex.launcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

public class GameButton extends JComponent
{
    private static final long serialVersionUID = 1;

    /** The launcher's colors and fonts. */
    public static final class Theme
    {
        public static final Color BACKGROUND = new Color( 21, 23, 28 );
        public static final Color HEADER = Color.BLACK;
        public static final Color CARD = new Color( 34, 37, 45 );
        public static final Color CARD_QUIET = new Color( 28, 30, 37 );
        public static final Color CARD_HOVER = new Color( 44, 48, 58 );
        public static final Color CARD_PRESSED = new Color( 26, 28, 34 );
        public static final Color ACCENT = new Color( 245, 166, 35 );
        public static final Color ACCENT_TEXT = new Color( 255, 210, 128 );
        public static final Color TEXT = new Color( 236, 237, 240 );
        public static final Color DIM_TEXT = new Color( 164, 169, 180 );
        public static final Color SCROLL_THUMB = new Color( 58, 62, 72 );
        public static final Color ERROR_TEXT = new Color( 255, 138, 128 );

        public static final Font TITLE_FONT = new Font( Font.SANS_SERIF, Font.BOLD, 16 );
        public static final Font SMALL_TITLE_FONT = new Font( Font.SANS_SERIF, Font.BOLD, 14 );
        public static final Font BLURB_FONT = new Font( Font.SANS_SERIF, Font.PLAIN, 13 );
        public static final Font SECTION_FONT = new Font( Font.SANS_SERIF, Font.BOLD, 14 );
        public static final Font STATUS_FONT = new Font( Font.SANS_SERIF, Font.PLAIN, 14 );
        public static final Font HEADER_FONT = new Font( Font.SANS_SERIF, Font.PLAIN, 26 );
    }

    /**
     * The tile is drawn scaled to exactly this box whatever the image's own size, and the card's
     * width is derived from TILE_WIDTH.
     */
    public static final int TILE_WIDTH = 256;
    public static final int TILE_HEIGHT = 144;

    private static final int PAD = 10;
    /**
     * Room under the tile for the title and up to three blurb lines; COMPACT_HEIGHT is the whole
     * height of a bonus card, and ARC is the corner rounding.
     */
    private static final int TEXT_HEIGHT = 94;
    private static final int COMPACT_HEIGHT = 78;
    private static final int ARC = 14;

    private final Game _game;
    private final Runnable _onClick;
    private final boolean _compact;

    /**
     * Stays null for compact cards, when the tile file is missing, or when reading it fails;
     * paintComponent then fills a placeholder.
     */
    private BufferedImage _tile;
    private boolean _hover;
    private boolean _pressed;

    public GameButton( Game game, Runnable onClick )
    {
        _game = game;
        _onClick = onClick;
        // Compact mode decides the size, whether a tile is loaded, the title font and how many
        // blurb lines are drawn.
        _compact = game.isBonus();

        try
        {
            if ( !_compact && game.getTile().isFile() )
            {
                // ImageIO.read gives null for formats it cannot decode, which also leads to the
                // placeholder.
                _tile = ImageIO.read( game.getTile() );
            }
        }
        catch ( Exception ex )
        {
            System.out.println( "No tile for " + game.getId() + ": " + ex.getMessage() );
        }

        // For a full card this is 2*10+256 = 276 wide by 10+144+94 = 248 high; a compact card is
        // 276 by 78. Setting minimum, preferred and maximum alike keeps layouts from resizing it.
        Dimension size = new Dimension( PAD * 2 + TILE_WIDTH, _compact ? COMPACT_HEIGHT : PAD + TILE_HEIGHT + TEXT_HEIGHT );
        setPreferredSize( size );
        setMinimumSize( size );
        setMaximumSize( size );
        // Focus is needed for the key listener to receive Enter and Space.
        setFocusable( true );
        setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        setToolTipText( "Play " + game.getTitle() );

        addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseEntered( MouseEvent me )
            {
                _hover = true;
                repaint();
            }

            @Override
            public void mouseExited( MouseEvent me )
            {
                _hover = false;
                // Clearing pressed here means dragging out and releasing elsewhere cancels the
                // click.
                _pressed = false;
                repaint();
            }

            @Override
            public void mousePressed( MouseEvent me )
            {
                _pressed = true;
                repaint();
            }

            @Override
            public void mouseReleased( MouseEvent me )
            {
                // Worked out before pressed is cleared, so a release only counts when the press
                // also happened on this card and the pointer is still inside.
                boolean fire = _pressed && contains( me.getPoint() );
                _pressed = false;
                repaint();
                if ( fire )
                {
                    _onClick.run();
                }
            }
        } );

        addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyPressed( KeyEvent ke )
            {
                if ( ke.getKeyCode() == KeyEvent.VK_ENTER ||
                     ke.getKeyCode() == KeyEvent.VK_SPACE )
                {
                    // Unlike the mouse path, there is no pressed state here, so each key-pressed
                    // event runs the callback.
                    _onClick.run();
                }
            }
        } );

        addFocusListener( new FocusAdapter()
        {
            @Override
            public void focusGained( FocusEvent fe )
            {
                // The card is lit while it owns focus, so focus changes must repaint.
                repaint();
            }

            @Override
            public void focusLost( FocusEvent fe )
            {
                repaint();
            }
        } );
    }

    public Game getGame()
    {
        return _game;
    }

    @Override
    protected void paintComponent( Graphics graphics )
    {
        // Works on a copy so the hints, stroke, font and clip set below do not leak into the
        // caller's Graphics; the copy is disposed at the end.
        Graphics2D g = (Graphics2D)graphics.create();
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
        g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );

        int w = getWidth();
        int h = getHeight();
        boolean lit = _hover || isFocusOwner();

        // The half-pixel offset and one-pixel smaller size keep the antialiased edge inside the
        // component.
        RoundRectangle2D.Float card = new RoundRectangle2D.Float( 0.5f, 0.5f, w - 1, h - 1, ARC, ARC );
        // Pressed wins over lit, and lit wins over the resting colors, which differ between
        // compact and full cards.
        g.setColor( _pressed ? Theme.CARD_PRESSED : lit ? Theme.CARD_HOVER : (_compact ? Theme.CARD_QUIET : Theme.CARD) );
        g.fill( card );

        int tileX = PAD;
        int tileY = PAD;
        if ( !_compact )
        {
            // The tile gets its own copy with a rounded clip, with corners 4 tighter than the
            // card's, so the clip doesn't affect later drawing.
            RoundRectangle2D.Float tileClip = new RoundRectangle2D.Float( tileX, tileY, TILE_WIDTH, TILE_HEIGHT, ARC - 4, ARC - 4 );
            Graphics2D tg = (Graphics2D)g.create();
            tg.clip( tileClip );
            if ( _tile != null )
            {
                tg.drawImage( _tile, tileX, tileY, TILE_WIDTH, TILE_HEIGHT, null );
            }
            else
            {
                tg.setColor( Theme.CARD_PRESSED );
                tg.fillRect( tileX, tileY, TILE_WIDTH, TILE_HEIGHT );
            }
            tg.dispose();
        }

        if ( lit )
        {
            g.setColor( Theme.ACCENT );
            g.setStroke( new BasicStroke( 2f ) );
            g.draw( new RoundRectangle2D.Float( 1, 1, w - 2, h - 2, ARC, ARC ) );
        }

        int textX = PAD + 2;
        // Baselines: a full card's title sits at 10+144+22 = 176, a compact card's at 26.
        int titleY = _compact ? tileY + 16 : tileY + TILE_HEIGHT + 22;
        g.setFont( _compact ? Theme.SMALL_TITLE_FONT : Theme.TITLE_FONT );
        g.setColor( lit ? Theme.ACCENT_TEXT : Theme.TEXT );
        // Text gets w - 12 - 10 pixels, for example 254 on a 276-wide card.
        g.drawString( fitLine( _game.getTitle(), g.getFontMetrics(), w - textX - PAD ), textX, titleY );

        g.setFont( Theme.BLURB_FONT );
        g.setColor( Theme.DIM_TEXT );
        FontMetrics fm = g.getFontMetrics();
        int blurbY = titleY + (_compact ? 2 : 6);
        for ( String line : wrap( _game.getBlurb(), fm, w - textX - PAD, _compact ? 2 : 3 ) )
        {
            // The y grows before each draw because drawString takes a baseline, so the first blurb
            // line sits one font height below the small gap after the title.
            blurbY += fm.getHeight();
            g.drawString( line, textX, blurbY );
        }

        g.dispose();
    }

    /** Word-wraps `text` to at most `maxLines`, adding a trailing "..." when it won't all fit. */
    private static List<String> wrap( String text, FontMetrics fm, int maxWidth, int maxLines )
    {
        List<String> result = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // An empty blurb splits into one empty word that never fills a line, so nothing is drawn.
        String[] words = text.split( "\\s+" );
        for ( int wi = 0; wi < words.length; wi++ )
        {
            String word = words[ wi ];
            String tryLine = line.length() == 0 ? word : line + " " + word;
            // A single word wider than maxWidth is still taken onto an empty line, leaving fitLine
            // to shorten it later.
            if ( fm.stringWidth( tryLine ) > maxWidth && line.length() != 0 )
            {
                // On the last allowed line every remaining word is joined on and the lot is
                // shortened with "...", ending the wrap early.
                if ( result.size() == maxLines - 1 )
                {
                    StringBuilder last = new StringBuilder( line );
                    for ( int j = wi; j < words.length; j++ )
                    {
                        last.append( ' ' ).append( words[ j ] );
                    }
                    result.add( fitLine( last.toString(), fm, maxWidth ) );
                    return result;
                }
                result.add( line.toString() );
                line.setLength( 0 );
                line.append( word );
            }
            else
            {
                line.setLength( 0 );
                line.append( tryLine );
            }
        }
        if ( line.length() > 0 )
        {
            // The final partial line also goes through fitLine in case it holds one overlong word.
            result.add( fitLine( line.toString(), fm, maxWidth ) );
        }
        return result;
    }

    /** Shortens `text` with a trailing "..." until it fits in `maxWidth`. */
    private static String fitLine( String text, FontMetrics fm, int maxWidth )
    {
        if ( fm.stringWidth( text ) <= maxWidth )
        {
            return text;
        }
        // Drops one character at a time, trimming spaces left at the end, until the text plus
        // "..." fits; at least one character stays, so a very small maxWidth can still be
        // exceeded.
        while ( text.length() > 1 && fm.stringWidth( text + "..." ) > maxWidth )
        {
            text = text.substring( 0, text.length() - 1 ).trim();
        }
        return text + "...";
    }
}
