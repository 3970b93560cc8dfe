/*
 * Creates a Derby database in a temporary folder, writes one configuration row, and takes a
 * compressed backup with `DerbyDB.backupDatabase`. After shutting that database down it unpacks
 * the zip, creates a new database from the unpacked copy with Derby's `createFrom` attribute, and
 * reads the row back. The zip's comment, its folder layout and the removal of the unzipped backup
 * folder are checked along the way.
 */
package com.MilaTor.db.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The compressed Derby backup (DerbyDB.backupDatabase with compress=true, written by ZipArchive)
 * can be unpacked and a database made from it again.
 */
public class DerbyBackupTest {

    /**
     * `TemporaryFolder` creates its folder inside this parent, and that fails if the parent does
     * not exist, hence `mkdirs` first.
     */
    private static File targetDir() {
        File target = new File("target");
        target.mkdirs();
        return target;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(targetDir());

    @Test
    public void zippedBackupRestoresTheDatabase() throws Exception {
        File root = tmp.getRoot();
        // Set before this test's first connection so Derby's log lands in the temporary folder.
        System.setProperty("derby.stream.error.file", new File(root, "derby.log").getPath());
        String dbUrl = "jdbc:derby:" + new File(root, "cdaily").getPath();
        File backups = tmp.newFolder("backups");
        File zip;
        try (Connection cn = DriverManager.getConnection(dbUrl + ";create=true");
                Statement st = cn.createStatement()) {
            st.executeUpdate("create table configuration (prop_name varchar(64), prop_value varchar(64))");
            st.executeUpdate("insert into configuration values ('CustomerName', 'Test Parish')");
            // The backup is taken while the connection is still open; the returned `File` is the
            // zip.
            zip = new DerbyDB().backupDatabase(cn, "cdaily", backups.getPath(), true);
        }
        // Shutting down closes the database files before the rule deletes the folder.
        shutdown(dbUrl);

        // Strips the `.zip` suffix, so `X.zip` gives `X`, the folder name that the archive's paths
        // start with.
        String backupName = zip.getName().substring(0, zip.getName().length() - ".zip".length());
        assertFalse("backup folder is deleted once zipped", new File(backups, backupName).exists());

        File unpacked = tmp.newFolder("unpacked");
        try (ZipFile zf = new ZipFile(zip)) {
            assertEquals("Created by com.MilaTor.db.support.DerbyDB.backupDatabase()", zf.getComment());
            for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
                ZipEntry ze = en.nextElement();
                // Entry names are resolved under `unpacked`. Parent folders are created for file
                // entries as well, in case the archive has no entry for a file's folder.
                File f = new File(unpacked, ze.getName());
                if (ze.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    try (InputStream in = zf.getInputStream(ze)) {
                        // `Files.copy` fails if the target already exists, so each entry name is
                        // expected only once.
                        Files.copy(in, f.toPath());
                    }
                }
            }
        }
        // `service.properties` is present only in a Derby database folder, so its presence shows
        // the copy sits at `backupName/cdaily`.
        File copy = new File(unpacked, backupName + "/cdaily");
        assertTrue(new File(copy, "service.properties").isFile());

        String restoredUrl = "jdbc:derby:" + new File(root, "restored").getPath();
        // `createFrom` builds a new database at `restored` from the unpacked copy.
        try (Connection cn = DriverManager.getConnection(restoredUrl + ";createFrom=" + copy.getPath());
                Statement st = cn.createStatement();
                ResultSet rs = st.executeQuery("select prop_value from configuration where prop_name='CustomerName'")) {
            assertTrue(rs.next());
            assertEquals("Test Parish", rs.getString(1));
        }
        shutdown(restoredUrl);
    }

    private static void shutdown(String url) {
        try {
            DriverManager.getConnection(url + ";shutdown=true");
        } catch (SQLException expected) {
            // Derby reports a clean shutdown as an SQLException (08006)
        }
    }
}
