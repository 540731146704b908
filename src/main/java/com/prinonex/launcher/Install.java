package com.prinonex.launcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Describes the product as installed, keeping the installed.json record of which packs are in
 * place, and lays downloaded packs over the install folder.
 */
public class Install
{
    /** The pack name for the game engine itself, claiming bin/ and assets/. */
    public static final String ENGINE = "engine";

    /** The file at the top of the folder holding the bookkeeping. */
    public static final String RECORD_FILE = "installed.json";

    /**
     * The parts each kind of pack always owns, which are removed before the pack gets unpacked.
     * Engine parts sit at the top of the folder, world parts inside the world's own folder.
     */
    private static final String[] ENGINE_PARTS = { "bin", "assets" };
    /**
     * Relative to worlds/<id>/, unlike the engine parts, which are relative to the top of the
     * folder.
     */
    private static final String[] WORLD_PARTS = { "world.config", "assets", "launcher" };

    /**
     * The names at the top of the folder that are not owned by any pack, so that no pack's
     * unpacking can replace them.
     */
    private static final String[] RESERVED = { RECORD_FILE, RECORD_FILE + ".tmp", "game.log", "worlds" };

    /** Pack names become folder names, so a name like "../evil" cannot get out. */
    private static final Pattern PACK_ID = Pattern.compile( "[a-z0-9][a-z0-9_-]*" );

    private final File _folder;
    private String _revision;
    /**
     * Insertion-ordered, so installed.json keeps its pack order from one save to the next.
     */
    private final Map<String,Map<String,Object>> _packs = new LinkedHashMap<>();

    /**
     * Reads the install's bookkeeping, making it ready to be patched by installPack method calls.
     * @param folder The folder the product gets installed into. It need not exist yet.
     */
    public Install( File folder )
    {
        _folder = folder;

        File record = new File( folder, RECORD_FILE );
        // With no record, the revision stays null and no pack counts as installed.
        if ( !record.isFile() )
        {
            return;
        }

        try
        {
            Map<String,Object> data = Json.parseObject( FileUtils.readString( record ) );
            _revision = Json.getString( data, "revision", null );
            Map<String,Object> packs = Json.getObject( data, "packs" );
            for ( String id : packs.keySet() )
            {
                _packs.put( id, Json.getObject( packs, id ) );
            }
        }
        catch ( IOException e )
        {
            // A damaged record is ignored, so that everything gets installed again.
            System.out.println( "Ignoring a damaged " + record + ": " + e.getMessage() );
        }

        // A pack is only believed when its files are still there; otherwise it gets forgotten
        // so that it is installed again.
        for ( Iterator<String> i = _packs.keySet().iterator(); i.hasNext(); )
        {
            String id = i.next();
            // Only existence is checked: assets/ for the engine, worlds/<id>/world.config for a
            // world. The files' checksums are not compared.
            File evidence = id.equals( ENGINE ) ? new File( folder, "assets" )
                                                : new File( new File( new File( folder, "worlds" ), id ), "world.config" );
            if ( !evidence.exists() )
            {
                System.out.println( "Pack " + id + " is recorded but " + evidence + " is missing: installing it again" );
                // Forgotten only in memory; installed.json changes at the next save.
                i.remove();
            }
        }
    }

    /**
     * The folder the product is installed into, whether or not it exists yet.
     * @see #Install
     */
    public File getFolder()
    {
        return _folder;
    }

    /**
     * The revision the installed packs are believed to add up to, or null when nothing is known.
     * @see #setRevision
     */
    public String getRevision()
    {
        return _revision;
    }

    /**
     * Gives whether a name is safe to use as a pack name (and so as a folder name).
     * @param id The name to check. Only lowercase letters, digits, dashes and underscores are
     *        allowed, and it must start with a lowercase letter or a digit, so it can never be
     *        ".." or a hidden name.
     */
    public static boolean isValidId( String id )
    {
        return id != null && PACK_ID.matcher( id ).matches();
    }

    /**
     * Gets the recorded sha256 of a pack.
     * @param id The pack name whose bookkeeping to read.
     * @return The sha256 recorded for the pack, or null when it is not recorded.
     * @see #installPack
     * @see #isInstalled
     */
    public String getSha256( String id )
    {
        Map<String,Object> pack = _packs.get( id );
        return pack != null ? Json.getString( pack, "sha256", null ) : null;
    }

    /**
     * Gives whether the pack is installed, meaning it is recorded and every pack in its
     * dependency tree is recorded as well.
     * @param id The pack name to check.
     * @see #getSha256
     */
    public boolean isInstalled( String id )
    {
        // A fresh visited set per call, so earlier checks don't affect this one.
        return isInstalled( id, new LinkedHashSet<String>() );
    }

    /**
     * Unzips a downloaded pack and records it. The pack is first recorded as gone, then the parts
     * it owns are removed and the zip gets laid over the folder. The bookkeeping is written last,
     * so that "recorded" really means "installed".
     * @param id The pack being installed.
     * @param zipFile The downloaded pack's .zip file.
     * @param sha256 The checksum to record.
     * @param fileName The .zip file's name to record.
     * @param dependsOn The packs that must be installed for this one to count as installed.
     * @param revision The revision to record for the pack.
     * @throws IOException When the pack name is bad, or the zip has an entry that is neither
     *         inside the pack's own folder nor one of the "engine" pack's allowed parts.
     * @see #Install
     */
    public void installPack( String id,
                             File zipFile,
                             String sha256,
                             String fileName,
                             List<String> dependsOn,
                             String revision )
    throws IOException
    {
        // Every entry is vetted before anything is deleted or saved, so a bad name or entry throws
        // with the install left as it was.
        Set<String> owned = getOwnedParts( id, FileUtils.listZip( zipFile ) );

        // Record the pack as gone before anything is touched, so that this function could fail
        // halfway through without leaving a half-replaced pack recorded as installed.
        _packs.remove( id );
        save();

        for ( String part : owned )
        {
            // recursiveDelete does nothing for a part that isn't there, and all fixed parts are
            // listed whether or not they exist.
            FileUtils.recursiveDelete( new File( _folder, part ) );
        }
        // Every entry was already confined to this pack's parts by getOwnedParts.
        FileUtils.unzipFile( zipFile, _folder );

        Map<String,Object> record = new LinkedHashMap<>();
        record.put( "sha256", sha256 );
        record.put( "file", fileName );
        // Copied, so later changes to the caller's list don't change the record.
        record.put( "depends", new ArrayList<String>( dependsOn ) );
        record.put( "revision", revision );
        _packs.put( id, record );
        // Not reached if deleting or unzipping throws; the pack then stays unrecorded and gets
        // installed again.
        save();
    }

    /**
     * Updates the revision the installed packs are believed to add up to.
     * @param revision The new revision.
     * @see #getRevision
     */
    public void setRevision( String revision ) throws IOException
    {
        _revision = revision;
        // Written at once, along with the current pack records.
        save();
    }

    /**
     * Finds every game whose pack got properly installed.
     * @return The installed games: bonus games last, then by `"order"`, then by title ignoring
     *         case. An empty list when the engine itself is not installed.
     */
    public List<Game> getGames()
    {
        List<Game> result = new ArrayList<>();
        // Without the engine no game is listed, even if world packs are recorded.
        if ( !isInstalled( ENGINE ) )
        {
            return result;
        }

        for ( String id : _packs.keySet() )
        {
            if ( id.equals( ENGINE ) ||
                 !isInstalled( id ) )
            {
                continue;
            }

            File world = new File( new File( _folder, "worlds" ), id );
            File launcherFile = new File( world, "launcher/launcher.json" );
            // Both files are required; the tile is optional.
            if ( !launcherFile.isFile() || !new File( world, "world.config" ).isFile() )
            {
                continue;
            }

            try
            {
                result.add( new Game( id, Json.parseObject( FileUtils.readString( launcherFile ) ),
                                      new File( world, "launcher/tile.png" ) ) );
            }
            catch ( IOException e )
            {
                System.out.println( "Skipping " + launcherFile + ": " + e.getMessage() );
            }
        }

        Collections.sort( result, new Comparator<Game>()
        {
            @Override
            public int compare( Game a, Game b )
            {
                if ( a.isBonus() != b.isBonus() )
                {
                    return a.isBonus() ? 1 : -1;
                }
                // Double.compare puts NaN after every number. Example: order 1 sorts before the
                // default 100.
                if ( a.getOrder() != b.getOrder() )
                {
                    return Double.compare( a.getOrder(), b.getOrder() );
                }
                return a.getTitle().compareToIgnoreCase( b.getTitle() );
            }
        } );
        return result;
    }

    /**
     * Gives a world pack's own name for a game, read from the pack's launcher/launcher.json.
     * @param id The pack's name.
     * @return The title, or null when the file is missing, unreadable or has no title.
     */
    public String getTitle( String id )
    {
        File launcherFile = new File( _folder, "worlds/" + id + "/launcher/launcher.json" );
        try
        {
            return launcherFile.isFile()
                    ? Json.getString( Json.parseObject( FileUtils.readString( launcherFile ) ), "title", null )
                    : null;
        }
        catch ( IOException err )
        {
            return null;
        }
    }

    /** Gives whether `id` and everything it depends on are installed, avoiding cycles. */
    private boolean isInstalled( String id, Set<String> visited )
    {
        // A pack already on the visited path returns true, so a dependency cycle ends the
        // recursion instead of looping forever.
        Map<String,Object> record = _packs.get( id );
        if ( record == null ||
             !visited.add( id ) )
        {
            return record != null;
        }

        for ( String parent : Json.getStrings( record, "depends" ) )
        {
            if ( !isInstalled( parent, visited ) )
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Lists the parts a pack owns: its fixed parts plus the part each zip entry falls under.
     * @throws IOException When the pack name is bad, or an entry is not a plain relative path,
     *         lies outside the parts the pack may own, or would replace a save or hidden file.
     */
    private Set<String> getOwnedParts( String id, List<String> entries )
    throws IOException
    {
        // Checked first, because the name is built into every path below.
        if ( !isValidId( id ) )
        {
            // The name becomes a folder name, so guard against folder-escaping values.
            throw new IOException( "Bad pack name: " + id );
        }

        Set<String> result = new LinkedHashSet<>();
        String prefix = id.equals( ENGINE ) ? "" : "worlds/" + id + "/";
        for ( String part : id.equals( ENGINE ) ? ENGINE_PARTS : WORLD_PARTS )
        {
            // The fixed parts are always cleared, even when the new zip leaves them out, so stale
            // files from the old version don't stay.
            result.add( prefix + part );
        }

        for ( String entry : entries )
        {
            // Only plain relative paths are allowed: no absolute paths, backslashes, drive
            // letters, empty names, "." or "..".
            String[] names = entry.split( "/" );
            // Rejecting every ':' also rules out drive letters such as "C:".
            boolean safe = !entry.startsWith( "/" ) && entry.indexOf( '\\' ) < 0 && entry.indexOf( ':' ) < 0;
            for ( String name : names )
            {
                safe &= !name.isEmpty() && !name.equals( "." ) && !name.equals( ".." );
            }

            if ( !safe )
            {
                throw new IOException( "The " + id + " pack has a bad entry: " + entry );
            }

            String part;
            if ( id.equals( ENGINE ) )
            {
                part = names[ 0 ];
                // A one-name engine entry (a top-level file, or a folder entry like "bin/") is
                // allowed unless reserved or hidden. Deeper entries must sit under bin/ or
                // assets/: "bin/x" is owned as "bin", while "docs/a" throws.
                if ( names.length == 1 ? isReserved( part ) : !isListed( part, ENGINE_PARTS ) )
                {
                    throw new IOException( "The engine pack has an entry outside bin/ and assets/: " + entry );
                }
            }
            else if ( names.length >= 3 &&
                      entry.startsWith( prefix ) )
            {
                part = names[ 2 ];
                // Any third name beginning with "save" in any case, like "Saves" or "save.dat", or
                // with ".", throws, so unpacking never deletes players' saves or hidden files.
                if ( part.toLowerCase().startsWith( "save" ) ||
                     part.startsWith( "." ) )
                {
                    throw new IOException( "The " + id + " pack would replace " + prefix + part );
                }
            }
            else if ( entry.endsWith( "/" ) && prefix.startsWith( entry ) )
            {
                // A folder entry for "worlds/" or the world's own folder owns no part.
                continue;
            }
            else
            {
                throw new IOException( "The " + id + " pack has an entry outside " + prefix + ": " + entry );
            }

            // The whole part is owned: "worlds/foo/music/a.ogg" makes "worlds/foo/music" get
            // deleted before unpacking.
            result.add( prefix + part );
        }

        return result;
    }

    /** Gives whether a top-level name is one of the product's own files rather than a pack's. */
    private static boolean isReserved( String name )
    {
        // Hidden top-level names (like .DS_Store) are never a pack's.
        return isListed( name, RESERVED ) ||
               name.startsWith( "." );
    }

    /**
     * Exact, case-sensitive matching.
     */
    private static boolean isListed( String name, String[] names )
    {
        for ( String candidate : names )
        {
            if ( candidate.equals( name ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the bookkeeping. Goes through a temporary file first and then replaces
     * installed.json in one step, so that a crash mid-save can never leave behind a record that
     * doesn't parse.
     */
    private void save() throws IOException
    {
        Map<String,Object> result = new LinkedHashMap<>();
        result.put( "revision", _revision );
        result.put( "packs", _packs );

        // A fresh install may have no folder yet, so it is created before the first save.
        _folder.mkdirs();
        FileUtils.writeAtomically( new File( _folder, RECORD_FILE ), Json.write( result ) );
    }
}
