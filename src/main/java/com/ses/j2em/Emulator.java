package com.ses.j2em;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.mobile.ui.Bitmap;

/**
 * The phone on the desktop: the 176 x 208 display image, the window that shows it, and the folder
 * of the record stores. One shared instance.
 */
public final class Emulator
{
    public static final int WIDTH = 176;
    public static final int HEIGHT = 208;

    private static Emulator instance;

    private Bitmap display;

    // What the window shows: the display as it was at the last pump. Guarded by itself.
    private final BufferedImage front = new BufferedImage( WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB );

    private volatile Canvas view;

    private Emulator()
    {
    }

    public static synchronized Emulator getInstance()
    {
        if ( instance == null )
        {
            instance = new Emulator();
        }

        return instance;
    }

    /** The screen image the game draws on, created on the first call. */
    public synchronized Bitmap getDisplay()
    {
        if ( display == null )
        {
            display = Bitmap.create( WIDTH, HEIGHT );
        }

        return display;
    }

    /**
     * Opens the window that shows the display scaled by scale (each pixel a scale x scale block)
     * and returns it. The frame itself takes the keyboard focus; closing it does nothing by
     * itself: the caller adds the key and window listeners it needs.
     */
    public Frame open( String title, int scale )
    {
        final Frame[] opened = new Frame[ 1 ];
        final Runnable create = () -> opened[ 0 ] = createWindow( title, Math.max( 1, scale ) );

        try
        {
            EventQueue.invokeAndWait( create );
        }
        catch ( InterruptedException e )
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException( "interrupted while opening the window", e );
        }
        catch ( InvocationTargetException e )
        {
            final Throwable cause = e.getCause();

            if ( cause instanceof RuntimeException )
            {
                throw ( RuntimeException )cause;
            }

            throw new IllegalStateException( cause );
        }

        pump();

        return opened[ 0 ];
    }

    private Frame createWindow( String title, int scale )
    {
        final Canvas canvas = new Canvas()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void update( Graphics g )
            {
                // The whole area is drawn: no clearing first, so no flicker.
                paint( g );
            }

            @Override
            public void paint( Graphics g )
            {
                final Graphics2D g2 = ( Graphics2D )g;

                g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR );

                synchronized ( front )
                {
                    // Qualified: inside a Component, WIDTH and HEIGHT alone are ImageObserver flags.
                    g2.drawImage( front, 0, 0, Emulator.WIDTH * scale, Emulator.HEIGHT * scale, null );
                }
            }
        };

        canvas.setPreferredSize( new Dimension( WIDTH * scale, HEIGHT * scale ) );
        // Key events go to the frame, where the caller listens for them.
        canvas.setFocusable( false );

        final Frame frame = new Frame( title );

        frame.setResizable( false );
        frame.add( canvas );
        frame.pack();
        frame.setLocationRelativeTo( null );
        frame.setFocusable( true );
        frame.setVisible( true );
        frame.requestFocus();

        view = canvas;

        return frame;
    }

    /**
     * Shows what is drawn on the display now. Any thread may call it; it does nothing while no
     * window is open.
     */
    public void pump()
    {
        final Canvas shown = view;

        if ( shown == null )
        {
            return;
        }

        final BufferedImage image = getDisplay().getImage();

        synchronized ( front )
        {
            final Graphics g = front.getGraphics();

            g.drawImage( image, 0, 0, null );
            g.dispose();
        }

        shown.repaint();
    }

    /**
     * The file that holds a record store: name + ".rs" in the folder named by the system property
     * "j2em.storage", or in ~/.j2em when it is not set.
     */
    public File getRecordStoreFile( String name )
    {
        final String folder = System.getProperty( "j2em.storage" );
        final File dir = folder != null ? new File( folder ) : new File( System.getProperty( "user.home" ), ".j2em" );

        return new File( dir, name + ".rs" );
    }
}
