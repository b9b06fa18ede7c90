/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.connector.visitor.history;

import com.bradato.connector.visitor.VisitorHistory;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConnectorError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A VisitorHistory kept in an H2 database in a directory, so that it lasts between runs.
 */
public class H2History implements VisitorHistory {

    private final Connection connection;

    public H2History(File dir) throws BradatoException {
        try {
            connection = DriverManager.getConnection("jdbc:h2:file:" + new File(dir, "history").getAbsolutePath());
            connection.createStatement().execute(
                    "CREATE TABLE IF NOT EXISTS history (id VARCHAR PRIMARY KEY, signature VARBINARY, visited BIGINT)");
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public void recordVisit(String id, Object signature) throws BradatoException {
        try (PreparedStatement st = connection.prepareStatement("MERGE INTO history KEY (id) VALUES (?, ?, ?)")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(signature);
            }
            st.setString(1, id);
            st.setBytes(2, bytes.toByteArray());
            st.setLong(3, System.currentTimeMillis());
            st.executeUpdate();
        } catch (SQLException | IOException e) {
            throw failure(e);
        }
    }

    @Override
    public Object getSignature(String id) throws BradatoException {
        try (PreparedStatement st = connection.prepareStatement("SELECT signature FROM history WHERE id = ?")) {
            st.setString(1, id);
            ResultSet rs = st.executeQuery();
            if (!rs.next()) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(1)))) {
                return in.readObject();
            }
        } catch (SQLException | IOException | ClassNotFoundException e) {
            throw failure(e);
        }
    }

    @Override
    public List<String> resolveDeletedItems(Date since) throws BradatoException {
        List<String> ids = new ArrayList<String>();
        try (PreparedStatement select = connection.prepareStatement("SELECT id FROM history WHERE visited < ?");
             PreparedStatement delete = connection.prepareStatement("DELETE FROM history WHERE visited < ?")) {
            select.setLong(1, since.getTime());
            ResultSet rs = select.executeQuery();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            delete.setLong(1, since.getTime());
            delete.executeUpdate();
        } catch (SQLException e) {
            throw failure(e);
        }
        return ids;
    }

    @Override
    public void clear() throws BradatoException {
        try {
            connection.createStatement().execute("DELETE FROM history");
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    private static BradatoException failure(Exception e) {
        return new BradatoException(ConnectorError.CRAWL_STOPPED, e, "Incremental history failed: %s", e.getMessage());
    }
}
