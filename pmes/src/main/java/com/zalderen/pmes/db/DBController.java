/*
 * Stores and reads users, applications with their ordered arguments, storage endpoints, per-user
 * context variables, jobs and accounting records in a SQLite database file named by the
 * configuration. Methods that touch the database open a fresh connection through getConnection and
 * close it in a finally block, so no connection or transaction is shared between calls, and SQL
 * errors surface as RuntimeException. Job status and needs go in as Java-serialized blobs, and the
 * JSDL job definition and COMPSs monitor state as JAXB XML text; getRSToJob turns a row back into
 * a JobInstance. Inserting a job also creates an application row and a storage endpoint when no
 * application of that name exists yet.
 */
package com.zalderen.pmes.db;

import com.zalderen.pmes.accounting.AccountingRecord;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobNeeds;
import com.zalderen.pmes.jobmanager.jobinstance.SingleJobInstance;
import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.types.bes.HPCProfileApplicationType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.db.Application;
import com.zalderen.pmes.types.db.Argument;
import com.zalderen.pmes.ui.vm.StorageElement;
import com.zalderen.pmes.util.ConfigManager;

import com.zalderen.pmes.types.compss.monitoring.COMPSsStateType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;

public class DBController {

    /**
     * Table names are joined into the SQL text while values are bound as parameters, so these must
     * match the table names inside the database file exactly.
     */
    private static final String USER_TABLE = "users";
    private static final String APP_TABLE = "applications";
    private static final String JOBS_TABLE = "jobs";
    private static final String ACCOUNTING_TABLE = "accounting";
    private static final String ARG_TABLE = "arguments";
    private static final String STORAGE_TABLE = "storage";
    private static final String CONTEXT_TABLE = "context_vars";
    
    /**
     * Read once when the class loads; the static block below stops when it is null or names no
     * existing file, so the database and its tables must already exist.
     */
    private static final String DB_FILE  = ConfigManager.getConfigManager().DATABASE_FILE;
    
    static {
    	//Load SQLite Driver
        try {
            // Registers the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite: URL
            // built in getConnection; a missing driver aborts class loading.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
        
        //Check if DB exists
        if (DB_FILE == null || !(new File(DB_FILE).exists())) {
            // Throwing from a static initializer makes the first use of DBController fail with
            // ExceptionInInitializerError, and any later use fail with NoClassDefFoundError.
            throw new RuntimeException("Database " + DB_FILE + " does not exist.");
        }
    }

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private DBController() {
    }

    // Login
    public static void insertUser(String username, String password) {
        Connection conn = getConnection();
        try {
            // A fresh salt is drawn for each user and stored next to the hash, so
            // checkUserPassword can recompute the same hash from the submitted password.
            byte[] salt = Encryptor.getNextSalt();
            // Column order is username, password hash, salt; the two BLOB columns are read back by
            // position in checkUserPassword.
            PreparedStatement statement = conn.prepareStatement("insert into " + USER_TABLE + " values(?, ?, ?)");
            statement.setString(1, username);
            statement.setObject(2, Encryptor.hash(password, salt), java.sql.Types.BLOB);
            statement.setObject(3, salt, java.sql.Types.BLOB);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            closeConnection(conn);
        }
    }
    
    /**
     * Returns every username; an empty table gives an empty list, never null.
     */
    public static List<String> getUsers() {
    	Connection conn = getConnection();
        try {
            try {
                PreparedStatement statement = conn.prepareStatement("select username from " + USER_TABLE);
                ResultSet rs = statement.executeQuery();
                List<String> users = new LinkedList<String>();
                while (rs.next()) {
                	users.add(rs.getString(1));
                }
                return users;
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Deleting an unknown username changes no rows and raises no error; applications, storage and
     * context rows under that name are left in place.
     */
    public static void removeUser(String username) {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("delete from " + USER_TABLE + " where username = ?");
            statement.setString(1, username);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Returns false for an unknown user or when the stored hash or salt is null. Otherwise the password is re-hashed with
     * the stored salt and compared byte for byte.
     */
    public static boolean checkUserPassword(String username, String password) {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("select password,salt from " + USER_TABLE
                    + " where username = ?");
            statement.setString(1, username);
            ResultSet rs = statement.executeQuery();
            if (!rs.next()) {
                return false;
            }
            // The casts rely on both columns holding BLOB bytes, as written by insertUser and
            // updateUserPassword.
            byte[] hash = (byte[]) rs.getObject(1);
            byte[] salt = (byte[]) rs.getObject(2);
            if (hash == null || salt == null) {
                return false;
            }
            return Arrays.equals(Encryptor.hash(password, salt), hash);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            closeConnection(conn);
        }
    }

    public static void updateUserPassword(String username, String password) {
        Connection conn = getConnection();
        try {
            // Every password change draws a new salt, and hash and salt are written in one
            // statement so the stored pair always belongs together.
            byte[] salt = Encryptor.getNextSalt();
            PreparedStatement statement = conn.prepareStatement("update " + USER_TABLE + " set password = ?,"
                    + " salt = ? where username = ?");
            statement.setObject(1, Encryptor.hash(password, salt), java.sql.Types.BLOB);
            statement.setObject(2, salt, java.sql.Types.BLOB);
            statement.setString(3, username);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            closeConnection(conn);
        }
    }

    // Application List
    public static Application getApplication(String name) {
        Connection conn = getConnection();
        try {
            // Matches on name alone, so when several users own an application of that name,
            // whichever row the query returns first is used; no match gives null.
            PreparedStatement statement = conn.prepareStatement("select * from " + APP_TABLE + " where name = ?");
            statement.setString(1, name);
            ResultSet rs = statement.executeQuery();
            // The private overload runs a second query for the arguments on this same connection,
            // so it has to finish before the finally block closes it.
            return rs.next() ? getApplication(rs, conn) : null;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            closeConnection(conn);
        }
    }
    
    /**
     * Returns the applications of all users; an empty table gives an empty list.
     */
    public static List<Application> getApplicationList() {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("select * from " + APP_TABLE);
            ResultSet rs = statement.executeQuery();
            return getAppList(rs, conn);
        } catch (SQLException | MalformedURLException ex) {
            throw new RuntimeException(ex);
        } finally {
            closeConnection(conn);
        }
    }

    public static List<Application> getApplicationList(String username) {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("select * from " + APP_TABLE + " where username = ?");
            statement.setString(1, username);
            ResultSet rs = statement.executeQuery();
            return getAppList(rs, conn);
        } catch (SQLException | MalformedURLException ex) {
            throw new RuntimeException(ex);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Returns the caller's own applications plus every public one, restricted to the requested
     * COMPSs flag; e.g. user u1 with compss false gets u1's non-COMPSs applications and other
     * users' public non-COMPSs applications.
     */
    public static List<Application> getApplicationListInclPublic(String username, boolean compss) {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("select * from " + APP_TABLE + " where (public = ? or username = ?) and compss = ?");
            statement.setBoolean(1, true);
            statement.setString(2, username);
            statement.setBoolean(3, compss);
            ResultSet rs = statement.executeQuery();
            return getAppList(rs, conn);
        } catch (SQLException | MalformedURLException ex) {
            throw new RuntimeException(ex);
        } finally {
            closeConnection(conn);
        }
    }
  
    public static void insertApplication(Application app) { 
        Connection conn = getConnection();
        try {
            // The fifteen placeholders follow the column order that getApplication(ResultSet,
            // Connection) reads back by index: name, image, location, path, executable, compss,
            // username, public, wall, disk size, cores, memory, max VMs, min VMs, description.
            PreparedStatement appStat = conn.prepareStatement("insert into " + APP_TABLE + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            appStat.setString(1, app.getName());
            appStat.setString(2, app.getImage());
            appStat.setString(3, app.getLocationString());
            appStat.setString(4, app.getPath());
            appStat.setString(5, app.getExecutable());
            appStat.setBoolean(6, app.isCompss());
            appStat.setString(7, app.getUsername());
            appStat.setBoolean(8, app.isPub());
            appStat.setInt(9, app.getWall());
            appStat.setDouble(10, app.getDiskSize());
            appStat.setInt(11, app.getCores());
            appStat.setDouble(12, app.getMemory());
            appStat.setInt(13, app.getMaxVM());
            appStat.setInt(14, app.getMinVM());
            appStat.setString(15, app.getDescription());  
            appStat.executeUpdate();
            
            // One arguments row per Argument, keyed by application name and owner; the same
            // prepared statement is rebound and executed once per argument.
            PreparedStatement argStat = conn.prepareStatement("insert into " + ARG_TABLE + " values(?,?,?,?,?,?,?,?)");
            int i = 0;
            for (Argument arg : app.getArgs()) {
                argStat.setString(1, arg.getName());
                argStat.setString(2, arg.getDef());
                argStat.setString(3, arg.getPrefix());
                argStat.setBoolean(4, arg.isOptional());
                argStat.setString(5, app.getName());
                // Positions start at 0 and follow list order, e.g. arguments [a, b] get positions
                // 0 and 1, which the reader restores with order by position.
                argStat.setInt(6, i);
                argStat.setString(7, app.getUsername());
                argStat.setBoolean(8, arg.isInput());
                i++;

                argStat.executeUpdate();
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            closeConnection(conn);
        }
    }
  

    public static void removeApplication(String name, String username) {
        Connection conn = getConnection();
        try {
            // Argument rows go first, then the application row; both deletes filter on name and
            // username, so another user's application of the same name is untouched.
            PreparedStatement statement = conn.prepareStatement("delete from " + ARG_TABLE + " where application = ? and username = ?");
            statement.setString(1, name);
            statement.setString(2, username);
            statement.executeUpdate();

            statement = conn.prepareStatement("delete from " + APP_TABLE + " where name = ? and username = ?");
            statement.setString(1, name);
            statement.setString(2, username);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Replaces rather than edits: delete then insert, each through its own connection, so argument
     * positions are renumbered from 0 in the current list order.
     */
    public static void updateApplication(Application app) {
        removeApplication(app.getName(), app.getUsername());
        insertApplication(app);
    }

    // Storage List
	public static List<String> getStorageEndpointList() {
	        Connection conn = getConnection();
	        try {
	            try {
	                PreparedStatement statement = conn.prepareStatement("select * from " + STORAGE_TABLE);
	                ResultSet rs = statement.executeQuery();
	                List<String> urls = new LinkedList<String>();
	                while (rs.next()) {
	                	urls.add(rs.getString(1));
	                }
	                return urls;
	            } catch (SQLException ex) {
	                throw new RuntimeException(ex);
	            }
	        } finally {
	            closeConnection(conn);
	        }
	}
	    
        /**
         * Same as the overload above, limited to rows owned by the given username.
         */
        public static List<String> getStorageEndpointList(String username) {
            Connection conn = getConnection();
            try {
                try {
                    PreparedStatement statement = conn.prepareStatement("select * from " + STORAGE_TABLE + " where username = ?");
                    statement.setString(1, username);
                    ResultSet rs = statement.executeQuery();
                    List<String> urls = new LinkedList<String>();
                    while (rs.next()) {
                            urls.add(rs.getString(1));
                    }
                    return urls;
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
            } finally {
                closeConnection(conn);
            }
	}
        
        /**
         * Column 1 is the endpoint and column 2 the owner, the order insertStorage writes.
         */
        public static List<StorageElement> getStorageList() {
            Connection conn = getConnection();
            try {
                try {
                    PreparedStatement statement = conn.prepareStatement("select * from " + STORAGE_TABLE);
                    ResultSet rs = statement.executeQuery();
                    List<StorageElement> urls = new LinkedList<StorageElement>();
                    while (rs.next()) {
                        urls.add(new StorageElement(rs.getString(1), rs.getString(2)));
                    }
                    return urls;
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
            } finally {
                closeConnection(conn);
            }
	}
	    
        /**
         * The owner is filled from the argument rather than column 2; the two agree because the
         * rows are filtered on that username.
         */
        public static List<StorageElement> getStorageList(String username) {
            Connection conn = getConnection();
            try {
                try {
                    PreparedStatement statement = conn.prepareStatement("select * from " + STORAGE_TABLE + " where username = ?");
                    statement.setString(1, username);
                    ResultSet rs = statement.executeQuery();
                    List<StorageElement> urls = new LinkedList<StorageElement>();
                    while (rs.next()) {
                            urls.add(new StorageElement(rs.getString(1), username));
                    }
                    return urls;
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
            } finally {
                closeConnection(conn);
            }
	}
        
        public static void insertStorage(String endpoint, String username) {
            Connection conn = getConnection();
            try {
                PreparedStatement statement = conn.prepareStatement("insert into " + STORAGE_TABLE + " values(?,?)");
                statement.setString(1, endpoint);
                statement.setString(2, username);
                statement.executeUpdate();
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            } finally {
                closeConnection(conn);
            }
	}
	    
        /**
         * Deletes only the row owned by the element's own owner.
         */
        public static void removeStorage(StorageElement storage) {
            Connection conn = getConnection();
            try {
                PreparedStatement statement = conn.prepareStatement("delete from " + STORAGE_TABLE + " where url = ? and username = ?");
                statement.setString(1, storage.getEndpoint());
                statement.setString(2, storage.getOwner());
                statement.executeUpdate();
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            } finally {
                closeConnection(conn);
            }
	}
        
        /**
         * Deletes the endpoint row of the given username, whatever owner the element carries.
         */
        public static void removeStorage(StorageElement storage, String username) {
            Connection conn = getConnection();
            try {
                PreparedStatement statement = conn.prepareStatement("delete from " + STORAGE_TABLE + " where url = ? and username = ?");
                statement.setString(1, storage.getEndpoint());
                statement.setString(2, username);
                statement.executeUpdate();
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            } finally {
                closeConnection(conn);
            }
	}
        
        // Context vars
        public static Map<String, String> getContextVars(String username) {
            // Column 1 is the key and column 2 the value; if two rows share a key, HashMap.put
            // keeps the one read last, and no rows give an empty map.
            Connection conn = getConnection();
            try {
                try {
                    PreparedStatement statement = conn.prepareStatement("select * from " + CONTEXT_TABLE + " where username = ?");
                    statement.setString(1, username);
                    ResultSet rs = statement.executeQuery();
                    Map<String, String> context = new HashMap<>();
                    while (rs.next()) {
                        context.put(rs.getString(1), rs.getString(2));
                    }
                    return context;
                } catch (SQLException ex) {
                    throw new RuntimeException(ex);
                }
            } finally {
                closeConnection(conn);
            }
	}
	    
        /**
         * Column order key, value, username; the key column is the k column removeContextVar
         * filters on.
         */
        public static void insertContextVar(String key, String value, String username) {
            Connection conn = getConnection();
            try {
                PreparedStatement statement = conn.prepareStatement("insert into " + CONTEXT_TABLE + " values(?,?,?)");
                statement.setString(1, key);
                statement.setString(2, value);
                statement.setString(3, username);
                statement.executeUpdate();
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            } finally {
                closeConnection(conn);
            }
	}
        
        /**
         * Removes every row with that key for that user; other users' variables of the same key
         * stay.
         */
        public static void removeContextVar(String key, String username) {
            Connection conn = getConnection();
            try {
                PreparedStatement statement = conn.prepareStatement("delete from " + CONTEXT_TABLE + " where k = ? and username = ?");
                statement.setString(1, key);
                statement.setString(2, username);
                statement.executeUpdate();
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            } finally {
                closeConnection(conn);
            }
	}


    // Job List
    public static void insertJob(JobInstance job) {
    	Connection conn = getConnection();
        try {
            // Twenty-one placeholders whose indexes are the column positions getRSToJob reads
            // back: 4 status blob, 6 JSDL XML, 7 monitor XML, 8 needs blob, 9 to 11 submit, start
            // and finish dates, 12 to 14 times, 15 and 16 project and resources, then working dir,
            // error text, host, temp dir and the wall-clock flag.
            PreparedStatement jobStat = conn.prepareStatement("insert into " + JOBS_TABLE + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            String appName = job.getAppName();
            // Strips the seven-character .tar.gz suffix, e.g. solver.tar.gz (13 chars) becomes
            // solver; the stripped name goes into the jobs row and the application lookup, while
            // the staging match below still compares against the full getAppName.
            if (appName.endsWith("tar.gz")) {
                appName = job.getAppName().substring(0, job.getAppName().length() - 7);
            }      
            jobStat.setString(1, job.getId());
            jobStat.setString(2, job.getUserName());
            jobStat.setString(3, appName);
            // Status and needs are Java-serialized; getRSToJob and getAccountingList cast them
            // back, so their classes must stay serialization-compatible with the stored bytes.
            jobStat.setObject(4, objectToByteArray(job.getJobStatus()), java.sql.Types.BLOB);
            jobStat.setString(5, job.getJobType());
            jobStat.setString(6, JSDLtoXMLString(job.getJsdl()));
            // Only COMPSs jobs get monitor XML, project and resources; other jobs store null, and
            // getRSToJob reads those columns only when the stored job type is the COMPSs tag.
            if (job instanceof COMPSsJobInstance){
                jobStat.setString(7, monitorToXMLString(job.getMonitor()));
                jobStat.setString(15, job.getProject());
                jobStat.setString(16, job.getResources());
            }else{
                jobStat.setString(7, null);
                jobStat.setString(15, null);
                jobStat.setString(16, null);
            }
            jobStat.setObject(8, objectToByteArray(job.getJobNeeds()), java.sql.Types.BLOB);
            // Stored through toString so getRSToJob can parse it with the pattern EEE MMM dd
            // HH:mm:ss zzz yyyy, the layout Date.toString produces.
            jobStat.setString(9, job.getSubmitDate().toString());
            // Start and finish dates begin null; getRSToJob parses them only when present.
            jobStat.setString(10, null);
            jobStat.setString(11, null);
            jobStat.setLong(12, job.getStartTime());
            jobStat.setLong(13, job.getFinishTime());
            jobStat.setLong(14, job.getElapsedTime());
            jobStat.setString(17, job.getWorkingDir());
            jobStat.setString(18, job.getJobErrorMsg());
            jobStat.setString(19, job.getHostName());
            jobStat.setString(20, job.getTmpDir());
            jobStat.setBoolean(21, job.isWallClockLimitReached());
            
            jobStat.executeUpdate();
           
        
            // AUTO UPDATE APPLICATION LIST
            jobStat = conn.prepareStatement("select * from " + APP_TABLE + " where name = ?");
            jobStat.setString(1, appName);
            ResultSet rs = jobStat.executeQuery();
            
            if (!rs.next()) {
                // The new application belongs to the job's user and is built from the job's own
                // settings.
                Application newApp = new Application(job.getUserName());
                
                newApp.setName(appName);
                newApp.setImage(job.getVMImage());

                Iterator<DataStagingType> it = job.getDataStaging().iterator();
                while (it.hasNext()) {
                DataStagingType dStage = it.next();                    
                    
                    if (dStage.getFileName().equals(job.getAppName())){
                        URI uri = new URI(dStage.getSource().getURI());
                        if (uri.getHost() == null) {
                            newApp.setLocation(uri.getScheme() + "://");
                        } else {
                            // getPort returns -1 when the URI names no port, and then no colon is
                            // added.
                            newApp.setLocation(uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()));
                        }
                        newApp.setPath(uri.getPath());
                        break;
                    }
                }
             
                newApp.setExecutable(job.getExecutable());
                // Only COMPSs jobs set the flag here; other jobs keep whatever value Application
                // starts with.
                if (job instanceof COMPSsJobInstance){
                    newApp.setCompss(true);
                }
                newApp.setPub(false);
                newApp.setWall(job.getWallClockLimit());
                newApp.setDiskSize(job.getDiskSize().floatValue());
                newApp.setCores(job.getVMCores());
                newApp.setMemory(job.getVMMemory().floatValue());
                newApp.setMaxVM(job.getMaxNumOfVMs());
                newApp.setMinVM(job.getMinNumOfVMs());
                newApp.setDescription(job.getAppdescription());
                
                // Takes the first element of the JSDL application's any list as a JAXBElement
                // wrapping an HPC profile application; its argument list becomes the new
                // application's arguments.
                HPCProfileApplicationType appProfile = ((HPCProfileApplicationType)((JAXBElement)job.getJsdl().getJobDescription().getApplication().getAny().get(0)).getValue());
                int i = 0;
                // Each JSDL argument becomes arg0, arg1 and so on with the text as default and no
                // prefix, e.g. arguments -n and 4 become arg0 with default -n and arg1 with
                // default 4.
                for (String arg : appProfile.getArgument()) {
                    Argument argument = new Argument();
                    argument.setName("arg" + i);
                    argument.setDef(arg);
                    argument.setPrefix(null);               
                    newApp.addArg(argument);
                    i++;
                }
                // Both calls open their own connections while this one is still open, and each
                // commits on its own, apart from the job insert above.
                insertApplication(newApp);
                // Registers the derived location as a storage endpoint of the same user.
                insertStorage(newApp.getLocation(), newApp.getUsername());
            }
        } catch (SQLException ex) {
        	throw new RuntimeException(ex);
        } catch (IOException ex) {
			throw new RuntimeException(ex);
		} catch (JAXBException ex) {
			throw new RuntimeException(ex);
		} catch (URISyntaxException ex) {
			throw new RuntimeException(ex);
		} finally {
			closeConnection(conn);
		}
    }
    
    public static void removeJob(JobInstance job) {
    	Connection conn = getConnection();
        try {        	
            // Deletes only the jobs row; the accounting row for the same id is removed through
            // removeAccountJob.
            PreparedStatement statement = conn.prepareStatement("delete from " + JOBS_TABLE + " where id = ?");
            statement.setString(1, job.getId());            
            statement.executeUpdate();
        } catch (SQLException ex) {
        	throw new RuntimeException(ex);
        } finally {
        	closeConnection(conn);
        }
    }    
    
    public static void updateObject(String Id, String colName, Object obj) {
    	Connection conn = getConnection();
        try {
            // colName goes straight into the SQL text, so it must name a jobs column; the value is
            // Java-serialized into a BLOB, the same form as the status and needs columns.
            PreparedStatement statement = conn.prepareStatement("update " + JOBS_TABLE 
            		+ " set " + colName + " = ? where id = ?");
            statement.setObject(1, objectToByteArray(obj), java.sql.Types.BLOB);
            statement.setString(2, Id);            
            statement.executeUpdate();
        } catch (SQLException ex) {
        	throw new RuntimeException(ex);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
        	closeConnection(conn);
        }
	}    
       
    public static void updateLong(String Id, String colName, Long num) {
    	Connection conn = getConnection();
        try {
            // Same column-name rule as updateObject; setLong unboxes num, so it must not be null.
            PreparedStatement statement = conn.prepareStatement("update " + JOBS_TABLE 
            		+ " set " + colName + " = ? where id = ?");
            statement.setLong(1, num);
            statement.setString(2, Id);            
            statement.executeUpdate();
        } catch (SQLException ex) {
        	throw new RuntimeException(ex);
		} finally {
        	closeConnection(conn);
        }
	}     
    
    public static void updateText(String Id, String colName, String text) {
    	Connection conn = getConnection();
        try {
            // Same column-name rule as updateObject; a null text stores SQL NULL.
            PreparedStatement statement = conn.prepareStatement("update " + JOBS_TABLE 
            		+ " set " + colName + " = ? where id = ?");
            statement.setString(1, text);
            statement.setString(2, Id);            
            statement.executeUpdate();
        } catch (SQLException ex) {
        	throw new RuntimeException(ex);
		} finally {
        	closeConnection(conn);
        }
	}  
    
    public static void updateBoolean(String Id, String colName, boolean b) {
    	Connection conn = getConnection();
        try {
            // Same column-name rule as updateObject; used for flag columns such as wallreached.
            PreparedStatement statement = conn.prepareStatement("update " + JOBS_TABLE 
            		+ " set " + colName + " = ? where id = ?");
            statement.setBoolean(1, b);
            statement.setString(2, Id);            
            statement.executeUpdate();
        } catch (SQLException ex) {
        	throw new RuntimeException(ex);
		} finally {
        	closeConnection(conn);
        }
	} 
    
    public static void resetJobValues(String Id) {
    	Connection conn = getConnection();
        try {            
            // Returns a job row to its pre-run state: status PENDING, monitor and dates cleared,
            // times 0, host cleared and the wall-clock flag false, while id, JSDL, needs, submit
            // date, working dir, temp dir, project and resources keep their values.
            PreparedStatement statement = conn.prepareStatement("update " + JOBS_TABLE + 
            " set status = ?, monitor = ?, startdate = ?, finishdate = ?, starttime = ?, finishtime = ?, elapsedtime = ?,"
                + " errormsg = ?, hostname = ?, wallreached = ? where id = ?");
            statement.setObject(1, objectToByteArray(JobInstance.Status.PENDING), java.sql.Types.BLOB);
            statement.setString(2, null);
            statement.setString(3, null);
            statement.setString(4, null);
            statement.setLong(5, 0);
            statement.setLong(6, 0);
            statement.setLong(7, 0);
            // The error text becomes a single space rather than null.
            statement.setString(8, " ");
            statement.setString(9, null);
            statement.setBoolean(10, false);
            statement.setString(11, Id);
            statement.executeUpdate();
		} catch (SQLException ex) {
                    throw new RuntimeException(ex);
		} catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    closeConnection(conn);
                }
	}      
    
    public static Map<String,JobInstance> getJobs() {
    	Connection conn = getConnection();        
        // Keyed by job id; if two rows share an id, the row read later replaces the earlier one.
        Map<String,JobInstance> jobsList = new ConcurrentHashMap<String,JobInstance>();
        try {
        	PreparedStatement statement = conn.prepareStatement("select * from " + JOBS_TABLE);
        	ResultSet rs = statement.executeQuery();     
        	while (rs.next()) {
        		// A row that cannot be read is skipped; the other jobs still load.
        		try {
        			JobInstance job = getRSToJob(rs);
        			jobsList.put(job.getId(), job);
        		} catch (ClassNotFoundException | IOException | JAXBException | ParseException | RuntimeException e) {
        			e.printStackTrace();
        		}
        	}
		} catch (SQLException ex) {
                    throw new RuntimeException(ex);
		} finally {
                    closeConnection(conn);
                }
		
		return jobsList;
    }
    
    public static JobInstance getJob(String Id) {
    	Connection conn = getConnection();        
        JobInstance job = null;
        try {
        	PreparedStatement statement = conn.prepareStatement("select * from " + JOBS_TABLE + " where id = ?");
        	statement.setString(1, Id);
        	ResultSet rs = statement.executeQuery();     
        	// Only the first matching row is read.
        	if (rs.next()) job = getRSToJob(rs);
       	} catch (SQLException ex) {
        	throw new RuntimeException(ex);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JAXBException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} finally {
			closeConnection(conn);
		}		
		// Stays null for an unknown id, or when reading the row fails with one of the printed exceptions.
		return job;
    }
    
    // Job Accounting
    public static void accountJob(JobInstance job) {
    	Connection conn = getConnection();
        Integer numInputFiles = 0, numOutputFiles = 0;
        String appName = job.getAppName();
        // Same suffix stripping as insertJob, so the accounting row and the jobs row carry the
        // same application name.
        if (appName.endsWith("tar.gz")) {
            appName = appName.substring(0, appName.length() - 7);
        }
        
        try {
            // Fifteen columns in the order getAccountingList reads: job id, user, application,
            // type, status blob, needs blob, input count, output count, data in, data out, price,
            // submit, start and finish dates, duration.
            PreparedStatement statement = conn.prepareStatement("insert into " + ACCOUNTING_TABLE + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            statement.setString(1, job.getId());
            statement.setString(2, job.getUserName());
            statement.setString(3, appName);
            statement.setString(4, job.getJobType());
            statement.setObject(5, objectToByteArray(job.getJobStatus()), java.sql.Types.BLOB);
            statement.setObject(6, objectToByteArray(job.getJobNeeds()), java.sql.Types.BLOB);                                   
            for (DataStagingType ds : job.getDataStaging()){
                // A Direction attribute decides the count when present, otherwise a source marks
                // an input and a target an output; e.g. one entry with Direction in, one with only
                // a source and one with only a target give 2 inputs and 1 output, and a Direction
                // other than in or out counts nowhere.
                if (ds.getOtherAttributes().get(new QName("Direction"))!= null){
                	String direction = ds.getOtherAttributes().get(new QName("Direction"));
                	if (direction.equals("in"))
                            numInputFiles++;
                	if (direction.equals("out"))
                            numOutputFiles++;
                }else{
                    if ((ds.getSource() != null))
                	numInputFiles++;
                    else if ((ds.getTarget() != null))
                	numOutputFiles++;
                }
            }
            statement.setInt(7, numInputFiles);
            statement.setInt(8, numOutputFiles);
            // Data in, data out and price start at zero; incrementDataIn, incrementDataOut and
            // accountJobPrice update them later.
            statement.setInt(9, 0);
            statement.setInt(10, 0);
            statement.setFloat(11, 0);

            statement.setString(12, job.getSubmitDate().toString());
            // Start and finish dates stay null, shown as N/A by getAccountingList, until
            // accountJobStartDate and accountJobFinishDate fill them; duration stays 0 until
            // accountJobDuration.
            statement.setString(13, null);
            statement.setString(14, null);
            statement.setLong(15, 0);  
            statement.executeUpdate();
        } catch (SQLException ex) {
        	throw new RuntimeException(ex);
	} catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeConnection(conn);
        }
    }
    
    public static void clearAccountJobs(String username) {
    	Connection conn = getConnection();
        try {
            // Removes every accounting row of one user; jobs rows are untouched.
            PreparedStatement statement = conn.prepareStatement("delete from " + ACCOUNTING_TABLE + " where username = ?");
            statement.setString(1, username);
            statement.executeUpdate();
        } catch (SQLException ex) {
        	throw new RuntimeException(ex);
		} finally {
		    closeConnection(conn);
		}
	}    
    
    public static void removeAccountJob(AccountingRecord record) {
    	Connection conn = getConnection();
        try {
            // Deletes every accounting row carrying the record's job id.
            PreparedStatement statement = conn.prepareStatement("delete from " + ACCOUNTING_TABLE + " where jobid = ?");
            statement.setString(1, record.getJobId());
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            closeConnection(conn);
        }
    }
    
    public static void removeAccountJob(String Id) {
    	Connection conn = getConnection();
        try {
            // Same delete as the overload above, keyed directly by job id.
            PreparedStatement statement = conn.prepareStatement("delete from " + ACCOUNTING_TABLE + " where jobid = ?");
            statement.setString(1, Id);
            statement.executeUpdate();
        } catch (SQLException ex) {
        	throw new RuntimeException(ex);
		} finally {
			closeConnection(conn);
		}		
    }   
    
    public static List<AccountingRecord> getAccountJobs() {
    	Connection conn = getConnection();        
        // An empty table gives an empty list; the value stays null when a status or needs blob
        // cannot be read, since those exceptions are printed rather than thrown.
        List<AccountingRecord> accList = null;
        try {
	        	PreparedStatement statement = conn.prepareStatement("select * from " + ACCOUNTING_TABLE);
	        	ResultSet rs = statement.executeQuery();
	        	accList = getAccountingList(rs);     
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeConnection(conn);
		}
		
		return accList;
    }
    
    public static List<AccountingRecord> getAccountJobs(String username) {
    	Connection conn = getConnection();        
        List<AccountingRecord> accList = null;
        try {
	        	// Same as getAccountJobs, limited to one user's rows.
	        	PreparedStatement statement = conn.prepareStatement("select * from " + ACCOUNTING_TABLE + " where username = ?");
	        	statement.setString(1, username);
	        	ResultSet rs = statement.executeQuery();
	        	accList = getAccountingList(rs);     
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeConnection(conn);
		}
		
		return accList;
    }
    
    public static List<AccountingRecord> getAccountJobsById(String Id) {
    	Connection conn = getConnection();        
        List<AccountingRecord> accList = null;
        try {
	        	// Returns a list even though a job id normally has one accounting row.
	        	PreparedStatement statement = conn.prepareStatement("select * from " + ACCOUNTING_TABLE + " where jobid = ?");
	        	statement.setString(1, Id);
	        	ResultSet rs = statement.executeQuery();
	        	accList = getAccountingList(rs);     
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeConnection(conn);
		}
		
		return accList;
    }
    
    
    public static void accountJobStartDate(JobInstance job) {
    	Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("update " + ACCOUNTING_TABLE
            	+ " set startdate = ?" + " where jobid = ?");
            // Stored as toString text like the submit date; getAccountingList returns it as text
            // without parsing.
            statement.setString(1, job.getStartingDate().toString());
            statement.setString(2, job.getId());            
            statement.executeUpdate();
        } catch (SQLException ex) {
        	throw new RuntimeException(ex);
		} finally {
			closeConnection(conn);
		}
	}    
    public static void accountJobFinishDate(JobInstance job) {
    	Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("update " + ACCOUNTING_TABLE
            	+ " set finishdate = ?" + " where jobid = ?");
        	// Same text form as the start date; a null finish date on the job throws before any
        	// update runs.
        	statement.setString(1, job.getFinishDate().toString());
        	statement.setString(2, job.getId());            
        	statement.executeUpdate();
        } catch (SQLException ex) {
        	throw new RuntimeException(ex);
		} finally {
			closeConnection(conn);
		}
	}
    public static void accountJobDuration(JobInstance job) {
    	Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("update " + ACCOUNTING_TABLE
            	+ " set duration = ?" + " where jobid = ?");
        	// Copies the job's elapsed time as it stands at the moment of the call.
        	statement.setLong(1, job.getElapsedTime());
        	statement.setString(2, job.getId());            
        	statement.executeUpdate();
        } catch (SQLException ex) {
        	throw new RuntimeException(ex);
		} finally {
			closeConnection(conn);
		}
	}    
    public static void accountJobPrice(JobInstance job) {
    	Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("update " + ACCOUNTING_TABLE
            	+ " set price = ?" + " where jobid = ?");
        	// Overwrites the price, which accountJob set to 0.
        	statement.setFloat(1, job.getPrice());
        	statement.setString(2, job.getId());            
        	statement.executeUpdate();
        } catch (SQLException ex) {
        	throw new RuntimeException(ex);
		} finally {
			closeConnection(conn);
		}
	}      
    
    public static void accountJobStatus(String id, JobInstance.Status status) {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("update " + ACCOUNTING_TABLE
                    + " set status = ?" + " where jobid = ?");
            // Serialized the same way as in the jobs table, so accounting and jobs rows hold the
            // same blob form for a status.
            statement.setObject(1, objectToByteArray(status), java.sql.Types.BLOB);
            statement.setString(2, id);            
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
		} catch (IOException ex) {
            ex.printStackTrace();
        } finally {
			closeConnection(conn);
        }
    }
    
    public static void incrementDataIn(JobInstance job, long size) {
    	Connection conn = getConnection();
        try {
        	// Adds size to the stored total inside SQL, so calls accumulate: 0 after accountJob,
        	// then adding 100 and 50 leaves 150; a job id with no accounting row changes nothing.
        	PreparedStatement statement = conn.prepareStatement("update " + ACCOUNTING_TABLE
        			+ " set datain = datain + ?" + " where jobid = ?");
        	statement.setLong(1, size);
        	statement.setString(2, job.getId());            
        	statement.executeUpdate();        	
        } catch (SQLException ex) {
        	throw new RuntimeException(ex);
		} finally {
			closeConnection(conn);
		}
	}
    
    public static void incrementDataOut(JobInstance job, long size) {
    	Connection conn = getConnection();
        try {
        	// Same accumulation as incrementDataIn, applied to the dataout column.
        	PreparedStatement statement = conn.prepareStatement("update " + ACCOUNTING_TABLE
        			+ " set dataout = dataout + ?" + " where jobid = ?");
        	statement.setLong(1, size);
        	statement.setString(2, job.getId());            
        	statement.executeUpdate();        	
        } catch (SQLException ex) {
        	throw new RuntimeException(ex);
		} finally {
			closeConnection(conn);
		}
	}   
    
    /**
     * Consumes rs from its current position; each row triggers one more query for its arguments on
     * conn.
     */
    private static List<Application> getAppList(ResultSet rs, Connection conn) throws SQLException, MalformedURLException {
    	List<Application> apps = new LinkedList<Application>();
    	
        while (rs.next()) {
        	Application app = getApplication(rs,conn);
        	apps.add(app);
        }
        return apps;
    }
    
    /**
     * Reads by column index, so it depends on the column order insertApplication writes.
     */
    private static Application getApplication(ResultSet rs, Connection conn) throws SQLException {
    	String username = rs.getString(7);
    	String appName = rs.getString(1);
    	    	    	    	
	    Application app = new Application(username);
	 
	    app.setName(appName);
	    app.setImage(rs.getString(2));
	    app.setPath(rs.getString(4));
	    app.setExecutable(rs.getString(5));
	    app.setCompss(rs.getBoolean(6));
	    app.setPub(rs.getBoolean(8));
	    app.setWall(rs.getInt(9));
	    app.setDiskSize(rs.getDouble(10));
	    app.setMemory(rs.getDouble(12));	    
	    app.setCores(rs.getInt(11));
	    app.setMaxVM(rs.getInt(13));
	    app.setMinVM(rs.getInt(14));
	    app.setDescription(rs.getString(15));
	    String loc = rs.getString(3);
	    // A null or empty location column leaves the Application's own location untouched.
	    if (loc != null && !loc.isEmpty()) {
	    	app.setLocation(loc);
	    }
	    
	    // Arguments are matched on owner and application name and ordered by the position
	    // insertApplication stored, restoring list order.
	    PreparedStatement argStat = conn.prepareStatement("select * from " + ARG_TABLE + " where username = ? and application = ? order by position asc");
	    argStat.setString(1, username);
	    argStat.setString(2, appName);
	    ResultSet rsArgs = argStat.executeQuery();                  
	    while (rsArgs.next()) {
	
	        Argument arg = new Argument();
	        arg.setName(rsArgs.getString(1));
	        arg.setDef(rsArgs.getString(2));
	        // The value starts equal to the stored default; column 8 holds the input flag.
	        arg.setValue(rsArgs.getString(2));
	        arg.setPrefix(rsArgs.getString(3));
	        arg.setOptional(rsArgs.getBoolean(4));
	        arg.setInput(rsArgs.getBoolean(8));            
	        app.addArg(arg);
	
	    }
	    return app;
    }
    
    
    private static JobInstance getRSToJob(ResultSet rs) throws SQLException, ClassNotFoundException, IOException, JAXBException, ParseException {
    	JobInstance job = null;
    	// Locale.US keeps day and month names in English, the form Date.toString writes, whatever
    	// the default locale.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
    	
    	String Id = rs.getString(1);
        String user = rs.getString(2);
        String jobType = rs.getString(5);

        // The context covers the whole bes package, so unmarshalling column 6 yields the
        // JAXBElement that JSDLtoXMLString wrote.
        JAXBContext jbc = JAXBContext.newInstance(com.zalderen.pmes.types.bes.ObjectFactory.class.getPackage().getName());
        Unmarshaller m = jbc.createUnmarshaller();
        
        StringReader reader = new StringReader(rs.getString(6));
        JAXBElement e = (JAXBElement) m.unmarshal(reader);
        JobDefinitionType jsdl = (JobDefinitionType) e.getValue();
        // The stored type string selects the subclass, and the same comparison is repeated below
        // to read the COMPSs-only columns.
        if (jobType.equals(ConfigManager.getConfigManager().COMPSs_JOB_TAG)){
        	job = new COMPSsJobInstance(Id, user, jsdl);
        }
        
        if (jobType.equals(ConfigManager.getConfigManager().SINGLE_JOB_TAG)){
        	job = new SingleJobInstance(Id, user, jsdl);
        }
        
        job.setJobStatus((JobInstance.Status) byteArrayToObject(rs.getBytes(4)),false);        
        job.setJobType(rs.getString(5));
        if (jobType.equals(ConfigManager.getConfigManager().COMPSs_JOB_TAG)){
            // Monitor XML is unmarshalled only when present, with a context for the monitoring
            // package.
            if (rs.getString(7) != null) {
            	jbc = JAXBContext.newInstance(com.zalderen.pmes.types.compss.monitoring.ObjectFactory.class.getPackage().getName());
            	m = jbc.createUnmarshaller();
	            
	            reader = new StringReader(rs.getString(7));
	            e = (JAXBElement) m.unmarshal(reader);
	            COMPSsStateType monitor = (COMPSsStateType) e.getValue();
	            job.setMonitor(monitor);
            }
            
            job.setProject(rs.getString(15));
            job.setResources(rs.getString(16));
        }
        job.setJobNeeds((JobNeeds) byteArrayToObject(rs.getBytes(8)));
        // The submit date is read unconditionally, while start and finish dates are parsed only
        // when their columns are not null.
        job.setSubmitDate(dateFormat.parse(rs.getString(9)));
        if (rs.getString(10) != null) {
            job.setStartingDate(dateFormat.parse(rs.getString(10)));
        }
        if (rs.getString(11) != null) {
            job.setFinishDate(dateFormat.parse(rs.getString(11)));
        }
            
        job.setStartTime(rs.getLong(12));
        job.setFinishTime(rs.getLong(13));
        // Elapsed time is recomputed by the job rather than read from column 14.
        job.calcElapsedTime();                    
        job.setWorkingDir(rs.getString(17));
        job.setJobErrorMsg(rs.getString(18));
        job.setHostName(rs.getString(19));
        // Column 20 holds what insertJob wrote from getTmpDir.
        job.setTmpShareDiskDir(rs.getString(20));
        // The flag is only ever set, never cleared, since a new job starts without it.
        if (rs.getBoolean(21)) {
            job.setWallClockLimitReached();                  
        }

        return job;
    }
    
    private static List<AccountingRecord> getAccountingList(ResultSet rs) throws SQLException, ClassNotFoundException, IOException {
    	List<AccountingRecord> accountingList = new LinkedList<AccountingRecord>();

           while (rs.next()) {
           
           // One record per row, reading the columns in the order accountJob writes them.
           AccountingRecord record = new AccountingRecord();
           
           record.setJobId(rs.getString(1));
           record.setUserName(rs.getString(2));
           record.setApplication(rs.getString(3));
           record.setType(rs.getString(4));
           record.setStatus((JobInstance.Status) byteArrayToObject(rs.getBytes(5)));
           record.setRequirements((JobNeeds) byteArrayToObject(rs.getBytes(6)));         
           record.setNumInputs(rs.getInt(7));
           record.setNumOutputs(rs.getInt(8));
           record.setDataIn(rs.getLong(9));
           record.setDataOut(rs.getLong(10));
           record.setPrice(rs.getFloat(11));
           // Null date columns become the text N/A, e.g. a job that has not started yet shows
           // start date N/A.
           if (rs.getString(12) == null){
        	   record.setSubmitDate("N/A");
           }else{
        	   record.setSubmitDate(rs.getString(12));
           }
           if (rs.getString(13) == null){
        	   record.setStartDate("N/A");
           }else{
        	   record.setStartDate(rs.getString(13));
           }
           if (rs.getString(14) == null){
        	   record.setFinishDate("N/A");
           }else{
        	   record.setFinishDate(rs.getString(14));
           }
           record.setDuration(rs.getLong(15));
           accountingList.add(record);           
        }
        return accountingList;
    }
    
    /**
     * Opens a new connection on each call with no pooling; each caller closes it through
     * closeConnection.
     */
    private static Connection getConnection() {
    	try {
            return DriverManager.getConnection("jdbc:sqlite:" + DB_FILE);
		} catch (SQLException ex) {
            throw new RuntimeException(ex);
		}
    }
    
    private static void closeConnection(Connection conn) {
    	try {
    		// A failing close is rethrown as RuntimeException, and thrown from a finally block it
    		// replaces any exception already on its way out.
    		conn.close();
		} catch (SQLException ex) {
            throw new RuntimeException(ex);
		}    	
    }
    
    /**
     * Runs insertUser once when the class is started directly; the static initializer must first
     * find the database file.
     */
    public static void main(String[] args) {
        insertUser("test","test1234");
    }
     
	private static byte[] objectToByteArray(Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Flushing and closing the ObjectOutputStream pushes its buffered data into bos before
		// toByteArray copies the bytes.
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		oos.flush();
		oos.close();
		bos.close();
		return bos.toByteArray();
	}
            
	/**
	 * Reads one Java-serialized object; callers cast it to the type that was written, such as
	 * JobInstance.Status or JobNeeds.
	 */
	private static Object byteArrayToObject(byte[] array) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bais = new ByteArrayInputStream(array);
		ObjectInputStream ins = new ObjectInputStream(bais);
		Object obj = ins.readObject();
		ins.close();
		return obj;
	}
	
	public static String JSDLtoXMLString(JobDefinitionType jsdl) throws JAXBException{
        // The context lists the HPC profile class as well, so the application element inside the
        // JSDL any list can be written; createJobDefinition wraps the value in its root element,
        // which getRSToJob unmarshals back into a JAXBElement.
        JAXBContext jbc = JAXBContext.newInstance(JobDefinitionType.class, HPCProfileApplicationType.class);
        Marshaller m = jbc.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        com.zalderen.pmes.types.bes.ObjectFactory objFact = new com.zalderen.pmes.types.bes.ObjectFactory();
        StringWriter writer = new StringWriter();
        m.marshal(objFact.createJobDefinition(jsdl), writer);
        return writer.toString();
    }
	
	public static String monitorToXMLString(COMPSsStateType monitor) throws JAXBException {
        // Wrapping with createCOMPSsState gives the root element that getRSToJob unmarshals back
        // into a COMPSsStateType through the monitoring package context.
        JAXBContext jbc = JAXBContext.newInstance(COMPSsStateType.class);
        Marshaller m = jbc.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        com.zalderen.pmes.types.compss.monitoring.ObjectFactory objFact = new com.zalderen.pmes.types.compss.monitoring.ObjectFactory();
        StringWriter writer = new StringWriter();
        m.marshal(objFact.createCOMPSsState(monitor), writer);
       
        return writer.toString();
    }
}
