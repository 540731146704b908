package com.prinonex.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helper functions for doing simple operations with files: recursively deleting a folder,
 * downloading, checksumming, listing and unpacking zips, and reading and writing text files.
 */
public class FileUtils
{
    /**
     * Observes the progress of a file being downloaded by recording the number of bytes downloaded
     * so far and the total number of bytes in the file.
     * @see #downloadFile
     */
    public interface IDownloadFileObserver
    {
        /**
         * Called by {@link #downloadFile} each time a chunk of data finishes downloading, allowing
         * for some UI representation of progress to be done.
         * @param currentBytes The number of bytes of the file that have finished downloading so
         *        far.
         * @param totalBytes The number of bytes in the file overall. If the web server doesn't say
         *        how big the file is, then this will be -1.
         */
        public void onProgress(long currentBytes, long totalBytes);
    }

    /**
     * Both in milliseconds: 10 s to connect, 30 s for any single read to block, so a slow download
     * keeps going as long as some data arrives within each 30 s.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    /**
     * Recursively deletes the file or directory at `targetFolder`, deleting any subitems then
     * finishing by deleting the named item itself. Deleting a directory that still contains other
     * files or directories will fail on most filesystems, which is why we recurse to make sure all
     * the files and directories inside `targetFolder` are deleted as well.
     * @param targetFolder The file or directory to delete. If it's a directory, all subitems
     *        (recursively) are deleted as well. Nothing is done if there is no such file or
     *        directory.
     */
    public static void recursiveDelete( File targetFolder ) throws IOException
    {
        // If the target was already deleted, or never existed, do nothing.
        if ( !targetFolder.exists() )
        {
            return;
        }

        // Only actually recurse if there is an actual folder to look inside. Symlinks look like
        // `targetFolder.isDirectory()` is true, but deleting them is enough without recursing
        // into them.
        if ( targetFolder.isDirectory() &&
             !Files.isSymbolicLink( targetFolder.toPath() ) )
        {
            File[] children = targetFolder.listFiles();

            // listFiles() returns null instead of throwing an error if something's gone wrong,
            // such as not having the permissions to see the folder's contents.
            if ( children != null )
            {
                for ( File child : children )
                {
                    recursiveDelete( child );
                }
            }
        }

        // By now the children are gone, so a directory is empty unless listFiles() returned null
        // or left something behind; then delete() returns false and this throws. For a symlink
        // this removes the link, not what it points to.
        if ( !targetFolder.delete() )
        {
            throw new IOException( "Failed to delete file: " + targetFolder );
        }
    }

    /**
     * Downloads from the network and decodes a UTF-8 file, returning the text.
     * @param fileUrl The resource to download. This string must be an address that {@link URL} can
     *        parse.
     * @see #downloadFile
     */
    public static String downloadString( String fileUrl ) throws IOException
    {
        // Have `openConnection` handle building the connection, making the actual network request
        // and connecting to it.
        URLConnection connection = openConnection( fileUrl );

        // The whole body is collected before decoding, so a multi-byte UTF-8 character split
        // across two reads still decodes correctly.
        ByteArrayOutputStream stringStream = new ByteArrayOutputStream();

        try ( InputStream input = connection.getInputStream() )
        {
            copyStream( input, stringStream );
        }

        return new String( stringStream.toByteArray(), StandardCharsets.UTF_8 );
    }

    /**
     * Downloads from the network and saves to `targetFile`. If the server gave a content length
     * and fewer bytes than that arrived, the download is reported as having ended early.
     * @param fileUrl The file to download.
     * @param targetFile The file to write to. It is overwritten (or created); its parent folder
     *        must already exist.
     * @param downloadObserver An object to notify as the download progresses, or null.
     * @see #sha256
     */
    public static void downloadFile( String fileUrl,
                                     File targetFile,
                                     IDownloadFileObserver downloadObserver )
    throws IOException
    {
        URLConnection connection = openConnection( fileUrl );

        // -1 when the server sends no length, which also skips the length check after the loop.
        long contentLength = connection.getContentLengthLong();
        long downloaded = 0;

        try ( InputStream input = new BufferedInputStream( connection.getInputStream() );
              OutputStream output = new BufferedOutputStream( new FileOutputStream( targetFile ) ) )
        {
            byte[] buffer = new byte[ 64 * 1024 ];
            // read() returns -1 only at end of stream; a 0-byte read adds nothing and loops again.
            for ( int read; (read = input.read( buffer )) != -1; )
            {
                downloaded += read;
                output.write( buffer, 0, read );
                if ( downloadObserver != null )
                {
                    // Reported after the chunk is handed to the output, so currentBytes never runs
                    // ahead of what was written.
                    downloadObserver.onProgress( downloaded, contentLength );
                }
            }
        }

        // Runs after both streams are closed, so the partial file is left at targetFile when this
        // throws. Any mismatch throws, more bytes as well as fewer; a length of 0 or -1 is never
        // checked.
        if ( contentLength > 0 && downloaded != contentLength )
        {
            throw new IOException( "Download of " + fileUrl + " ended early (" +
                                   downloaded + " of " + contentLength + " bytes)" );
        }
    }

    /**
     * Calculates an SHA-256 checksum for `targetFile` by reading over it and calculating the
     * checksum value as it goes. The checksum is returned as a lowercase hex string.
     * @param targetFile The file to calculate the SHA-256 of.
     * @see #downloadFile
     */
    public static String sha256( File targetFile ) throws IOException
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance( "SHA-256" );
        }
        catch ( NoSuchAlgorithmException ex )
        {
            // Should never happen, since SHA-256 is required by the Java specs
            throw new IOException( ex );
        }

        // Read the file through, feeding it to the digest
        try ( InputStream input = new BufferedInputStream( new FileInputStream( targetFile ) ) )
        {
            byte[] buffer = new byte[ 64 * 1024 ];
            for ( int read; (read = input.read( buffer )) >= 0; )
            {
                digest.update( buffer, 0, read );
            }
        }

        StringBuilder result = new StringBuilder();
        for ( byte b : digest.digest() )
        {
            // `& 0xFF` turns the signed byte into 0..255 so it prints as two digits: -1 gives
            // "ff", 10 gives "0a". The result is always 64 characters.
            result.append( String.format( "%02x", b & 0xFF ) );
        }
        return result.toString();
    }

    /**
     * Gets the paths of everything a .zip file contains.
     * @param zipFile The .zip file to look inside.
     */
    public static List<String> listZip( File zipFile ) throws IOException
    {
        // Names come in the zip's own order and include directory entries, which end in "/".
        List<String> names = new ArrayList<>();
        try ( ZipFile zip = new ZipFile( zipFile ) )
        {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while ( entries.hasMoreElements() )
            {
                names.add( entries.nextElement().getName() );
            }
        }
        return names;
    }

    /**
     * Unpacks a .zip file to `targetFolder`, recreating the .zip's folder structure under it.
     * Every entry's canonical path is checked to lie inside `targetFolder`, so that an entry
     * cannot write files anywhere else.
     * @param zipFile The .zip file to unzip.
     * @param targetFolder The folder to unpack the zip file to.
     */
    public static void unzipFile( File zipFile, File targetFolder ) throws IOException
    {
        // The trailing separator stops a sibling such as "/games/install2" from passing as inside
        // "/games/install", and rejects an entry that resolves to the target folder itself.
        String targetPrefix = targetFolder.getCanonicalPath() + File.separator;

        try ( ZipFile zip = new ZipFile( zipFile ) )
        {
            Enumeration<? extends ZipEntry> entries = zip.entries();

            while ( entries.hasMoreElements() )
            {
                ZipEntry entry = entries.nextElement();
                File target = new File( targetFolder, entry.getName() );

                // Checked before any folder or file is created, so a rejected entry writes
                // nothing. Canonical paths resolve ".." and symlinks.
                if ( !target.getCanonicalPath().startsWith( targetPrefix ) )
                {
                    throw new IOException( "Zip entry outside the install folder: " +
                                           entry.getName() );
                }

                if ( entry.isDirectory() )
                {
                    // The mkdirs() result is ignored; a failure shows up later when a file inside
                    // can't be opened.
                    target.mkdirs();
                    continue;
                }

                // A zip need not hold an entry for every parent folder, so each file's parent is
                // created here.
                target.getParentFile().mkdirs();

                // FileOutputStream truncates an existing file, so a shorter new file leaves no old
                // bytes behind.
                try ( InputStream input = zip.getInputStream( entry );
                      OutputStream output = new BufferedOutputStream( new FileOutputStream( target ) ) )
                {
                    copyStream( input, output );
                }

                // Zip files don't carry the executable permission through, so scripts like .sh
                // and .command get marked executable for everyone after unpacking.
                if ( isScript( entry.getName() ) )
                {
                    target.setExecutable( true, false );
                }
            }
        }
    }

    /**
     * Writes `contents` to `target` through a temporary file that then replaces it in one step, so
     * that a failed save can't leave a half-written file behind.
     */
    public static void writeAtomically( File target, String contents ) throws IOException
    {
        // The temporary file sits next to the target, on the same filesystem, which ATOMIC_MOVE
        // needs. A leftover .tmp from an earlier failed save is simply overwritten.
        File temp = new File( target.getPath() + ".tmp" );
        Files.write( temp.toPath(), contents.getBytes( StandardCharsets.UTF_8 ) );
        // Where the filesystem can't move atomically this throws and the .tmp file stays behind;
        // the old target is untouched.
        Files.move( temp.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
    }

    /** Reads a whole file as a UTF-8 string. */
    public static String readString( File source ) throws IOException
    {
        // Malformed UTF-8 bytes become replacement characters rather than an error.
        return new String( Files.readAllBytes( source.toPath() ), StandardCharsets.UTF_8 );
    }

    /**
     * Opens a network connection to a remote URL, failing on any HTTP status other than 200.
     * @param fileUrl The resource to connect to.
     * @see #downloadString
     * @see #downloadFile
     */
    private static URLConnection openConnection(String fileUrl) throws IOException
    {
        URLConnection result = new URL( fileUrl ).openConnection();
        result.setConnectTimeout( CONNECT_TIMEOUT );
        result.setReadTimeout( READ_TIMEOUT );
        result.setUseCaches( false );

        result.connect();

        // Non-HTTP connections, such as file: URLs, skip the status check.
        if ( result instanceof HttpURLConnection )
        {
            int responseCode = ((HttpURLConnection)result).getResponseCode();
            // Only exactly 200 passes; 204, 206 and any redirect HttpURLConnection didn't follow
            // (such as http to https) throw.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + responseCode + " from " + fileUrl);
            }
        }

        return result;
    }

    /** Copies the rest of an {@link InputStream} to an {@link OutputStream}. */
    private static void copyStream(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[64 * 1024];
        // Neither stream is closed here; the caller owns both.
        for (int read; (read = input.read(buffer)) >= 0; )
        {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Gives whether a zipfile entry is a script that needs to be made executable after
     * {@link #unzipFile} unpacks it (`.sh` shell scripts and `.command` scripts).
     * @param filename The name of an entry in a zip file.
     */
    private static boolean isScript( String filename )
    {
        // Case-sensitive: "RUN.SH" is not made executable.
        return filename.endsWith( ".sh" ) || filename.endsWith( ".command" );
    }
}
