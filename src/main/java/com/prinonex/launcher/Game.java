package com.prinonex.launcher;

import java.io.File;
import java.util.Map;

/** One game known from a world pack's launcher.json. */
public class Game
{
    private final String _id;
    private final String _title;
    private final String _blurb;
    /**
     * Defaults to 100, so a game without "order" sorts after any game with a smaller one.
     */
    private final double _order;
    private final boolean _bonus;
    private final File _tile;

    /**
     * Builds a game record from its pack's launcher.json.
     * @param id The pack name.
     * @param meta The launcher.json content; missing fields fall back to defaults.
     * @param tile The image file meant to decorate the button.
     */
    public Game(String id, Map<String,Object> meta, File tile)
    {
        _id = id;
        // The title falls back to the pack name, so a button always has something to show.
        _title = Json.getString(meta, "title", id);
        _blurb = Json.getString(meta, "blurb", "");
        _order = Json.getNumber(meta, "order", 100.0);
        _bonus = Json.getBoolean(meta, "bonus", false);
        // Kept as a path only; GameButton checks whether it exists before reading it.
        _tile = tile;
    }

    /**
     * The pack name.
     * @see Install
     */
    public String getId()
    {
        return _id;
    }

    /** The name written on the button. */
    public String getTitle()
    {
        return _title;
    }

    /**
     * The short description put under the title, empty when not given.
     * @see #getTitle
     */
    public String getBlurb()
    {
        return _blurb;
    }

    /**
     * Where the game sits among the catalog, with smaller numbers earlier.
     * @see #isBonus
     */
    public double getOrder()
    {
        return _order;
    }

    /**
     * Whether the game belongs among the bonus games instead of the main ones.
     * @see #getOrder
     */
    public boolean isBonus()
    {
        return _bonus;
    }

    /**
     * The image file meant to decorate the button; it need not exist.
     * @see #getTitle
     */
    public File getTile()
    {
        return _tile;
    }
}
