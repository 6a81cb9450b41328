package lanlenex.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe di utilità DatabaseConnection.
 * 
 */
public class DatabaseConnection {

	private boolean connected;
	private String databaseAddress;
	private String databaseName;
	private String userName;
	private String userPassword;
	private Connection database;
	
	/**
	 * Costruisce un'istanza di DatabaseConnection.
	 * <p>
	 * 
	 * 
	 * @param databaseName il nome del database a cui connettersi.
	 */
    public DatabaseConnection(String databaseName, String userName, String userPassword)
    {
    	this("localhost", databaseName, userName, userPassword);
    }
    
    public DatabaseConnection(String databaseName)
    {
    	// The empty user name and password are passed to the driver as they are.
    	this("localhost", databaseName, "", "");
    }
    
    public DatabaseConnection(String databaseAddress, String databaseName)
    {
    	this(databaseAddress, databaseName, "", "");
    }
    
    public DatabaseConnection(String databaseAddress, String databaseName, String userName, String databasePassword)
    {
        this.databaseAddress = databaseAddress;
        this.databaseName = databaseName;
        this.userName = userName;
        this.userPassword = databasePassword;
        connected = false;
    }

    /**
     * Esegue un tentativo di connessione al database.
     * <p>
     * 
     *
     * @return true, se il tentativo risulta riuscito.
     * @throws Exception se il driver non e' disponibile o la connessione fallisce.
     */
    public boolean connection() throws Exception
    {
        // Cleared first, so if loading the driver or connecting throws, isConnected reports false.
        connected = false;
        // Throws ClassNotFoundException when the MySQL driver is not on the classpath.
        Class.forName("com.mysql.jdbc.Driver");
        database = DriverManager.getConnection("jdbc:mysql://" + databaseAddress + "/" + databaseName, userName, userPassword);
        connected = true;
        return connected;
    }

    /**
     * Needs a successful connection() first; before that database is null and this throws.
     */
    public String[][] executeQuery(String query, String... parameters) throws Exception
    {
        int colonne = 0;
        List<String[]> resultList = new ArrayList<String[]>();
        // Statement and result set are closed on failure too.
        try (PreparedStatement stmt = prepare(query, parameters); ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData rsmd = rs.getMetaData();
            colonne = rsmd.getColumnCount();
            while (rs.next()) {
                String[] record = new String[colonne];
                for (int i = 0; i < colonne; i++) {
                    // JDBC columns are 1-based; SQL NULL values come back as null entries.
                    record[i] = rs.getString(i+1);      
                }
                resultList.add(record);
            }
        }
        // No rows gives a zero-length array, never null.
        String[][] resultArray = resultList.toArray(new String[0][]);
        return resultArray;
    }

    public void executeUpdate(String query, String... parameters) throws Exception
    {
        try (PreparedStatement stmt = prepare(query, parameters)) {
            stmt.executeUpdate();
        }
    }

    /**
     * Values are given apart from the SQL, one for each '?' in the query, in order.
     */
    private PreparedStatement prepare(String query, String... parameters) throws Exception
    {
        PreparedStatement stmt = database.prepareStatement(query);
        for (int i = 0; i < parameters.length; i++) {
            stmt.setString(i+1, parameters[i]);
        }
        return stmt;
    }

    public void disconnect()
    {
        try {
            database.close();
            // Reached only if close succeeds; when it throws, connected stays true.
            connected = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isConnected() {
        return connected;
    }
	
}
