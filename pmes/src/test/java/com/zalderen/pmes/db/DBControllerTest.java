/*
 * Each test writes rows for the run's users, checks them inside try, removes them in finally, and
 * checks after the finally that nothing is left, so a failing assertion still leaves the database
 * as it was. The tests share no setup. Apart from the fixed user of mainAddsUserTest, names come
 * from RUN, so repeated runs against the same database file do not meet.
 */
package com.zalderen.pmes.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalderen.pmes.types.db.Application;
import com.zalderen.pmes.types.db.Argument;
import com.zalderen.pmes.ui.vm.StorageElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Users, applications, storage endpoints and context variables through DBController, on the
 * configured database made from the shipped schema. Names are unique per run and every row
 * added is removed again.
 */
public class DBControllerTest {

    /**
     * Nanosecond clock as a suffix; USER and OTHER share it, giving two distinct owners for the
     * per-user checks.
     */
    private static final String RUN = Long.toString(System.nanoTime());
    private static final String USER = "u" + RUN;
    private static final String OTHER = "o" + RUN;

    @Test
    public void userPasswordIsCheckedAgainstItsSaltedHash() {
        DBController.insertUser(USER, "secret1");
        try {
            assertTrue(DBController.getUsers().contains(USER));
            assertTrue(DBController.checkUserPassword(USER, "secret1"));
            assertFalse(DBController.checkUserPassword(USER, "secret2"));
            DBController.updateUserPassword(USER, "secret2");
            assertFalse(DBController.checkUserPassword(USER, "secret1"));
            assertTrue(DBController.checkUserPassword(USER, "secret2"));
            try {
                // A second insert under a taken name must throw a RuntimeException and leave the
                // stored password as it was.
                DBController.insertUser(USER, "again");
                fail("a second user of the same name was stored");
            } catch (RuntimeException expected) {
                assertTrue(DBController.checkUserPassword(USER, "secret2"));
            }
        } finally {
            DBController.removeUser(USER);
        }
        // Once removed, the user is gone from the list, and checking its password answers false
        // rather than throwing.
        assertFalse(DBController.getUsers().contains(USER));
        assertFalse(DBController.checkUserPassword(USER, "secret2"));
    }

    @Test
    public void mainAddsUserTest() {
        // Remembers whether a user named test existed, so the finally removes it only when this
        // test created it. It is removed first so that main must add it with password test1234.
        boolean existed = DBController.getUsers().contains("test");
        DBController.removeUser("test");
        try {
            DBController.main(new String[0]);
            assertTrue(DBController.checkUserPassword("test", "test1234"));
        } finally {
            if (!existed) {
                DBController.removeUser("test");
            }
        }
    }

    @Test
    public void applicationComesBackWithOrderedArgumentsCoresAndMemory() throws Exception {
        String name = "app" + RUN;
        Application app = new Application(USER);
        app.setName(name);
        app.setImage("image1");
        app.setLocation("ftp://127.0.0.1:2121");
        app.setPath("/apps/" + name + ".tar.gz");
        app.setExecutable("run.sh");
        app.setCompss(true);
        app.setWall(10);
        app.setDiskSize(2.5);
        app.setCores(3);
        app.setMemory(1.5);
        app.setMaxVM(4);
        app.setMinVM(1);
        app.setDescription("test application");
        // Names go in as z, a, m, out of alphabetical order, so the asserts below show that the
        // stored order is the insertion order; only a is optional and only m is an input.
        for (String argName : new String[] { "z", "a", "m" }) {
            Argument arg = new Argument();
            arg.setName(argName);
            arg.setDef(argName + "-default");
            arg.setPrefix("-" + argName);
            arg.setOptional(argName.equals("a"));
            arg.setInput(argName.equals("m"));
            app.addArg(arg);
        }
        DBController.insertApplication(app);
        try {
            Application back = DBController.getApplication(name);
            assertEquals(USER, back.getUsername());
            assertEquals(3, back.getCores());
            assertEquals(1.5, back.getMemory(), 0);
            assertEquals(2.5, back.getDiskSize(), 0);
            assertEquals(10, back.getWall());
            assertEquals(4, back.getMaxVM());
            assertEquals(1, back.getMinVM());
            assertTrue(back.isCompss());
            assertEquals("ftp://127.0.0.1:2121/apps/" + name + ".tar.gz", back.getFullPath().toString());
            List<Argument> args = back.getArgs();
            assertEquals(3, args.size());
            assertEquals("z", args.get(0).getName());
            assertEquals("a", args.get(1).getName());
            assertEquals("m", args.get(2).getName());
            // The argument's value reads back as the default given with setDef.
            assertEquals("a-default", args.get(1).getValue());
            assertEquals("-m", args.get(2).getPrefix());
            assertTrue(args.get(1).isOptional() && !args.get(0).isOptional());
            assertTrue(args.get(2).isInput() && !args.get(1).isInput());

            // The application is listed for its owner only when the flag is true, and not for
            // OTHER even with the flag true.
            assertTrue(DBController.getApplicationListInclPublic(USER, true).contains(back));
            assertFalse(DBController.getApplicationListInclPublic(USER, false).contains(back));
            assertFalse(DBController.getApplicationListInclPublic(OTHER, true).contains(back));

            back.setCores(5);
            back.removeArg(args.get(0));
            DBController.updateApplication(back);
            // get(0) works because USER owns only this application in the run.
            Application updated = DBController.getApplicationList(USER).get(0);
            assertEquals(5, updated.getCores());
            assertEquals(Arrays.asList("a", "m"),
                    Arrays.asList(updated.getArgs().get(0).getName(), updated.getArgs().get(1).getName()));
        } finally {
            DBController.removeApplication(name, USER);
        }
        // After removal the owner's list is empty and a lookup by name gives null.
        assertTrue(DBController.getApplicationList(USER).isEmpty());
        assertNull(DBController.getApplication(name));
    }

    @Test
    public void storageEndpointsBelongToTheirUser() {
        String url = "ftp://127.0.0.1:2121";
        // The same endpoint twice and a null one are inserted for USER, yet the lists below hold
        // the endpoint once and no null.
        DBController.insertStorage(url, USER);
        DBController.insertStorage(url, USER);
        DBController.insertStorage(null, USER);
        DBController.insertStorage(url, OTHER);
        try {
            assertEquals(Collections.singletonList(url), DBController.getStorageEndpointList(USER));
            assertEquals(Collections.singletonList(new StorageElement(url, USER)),
                    DBController.getStorageList(USER));
            assertTrue(DBController.getStorageList().contains(new StorageElement(url, OTHER)));

            // The element names OTHER as owner, but the second argument decides whose row goes:
            // USER's entry is removed and OTHER's stays.
            DBController.removeStorage(new StorageElement(url, OTHER), USER);
            assertTrue(DBController.getStorageEndpointList(USER).isEmpty());
            assertEquals(Collections.singletonList(url), DBController.getStorageEndpointList(OTHER));
        } finally {
            // The one-argument form removes the row of the element's own owner, as the check after
            // the finally shows for OTHER.
            DBController.removeStorage(new StorageElement(url, USER));
            DBController.removeStorage(new StorageElement(url, OTHER));
        }
        assertTrue(DBController.getStorageEndpointList(OTHER).isEmpty());
    }

    @Test
    public void contextVariablesArePerUser() {
        DBController.insertContextVar("K1", "v1", USER);
        DBController.insertContextVar("K2", "v2", USER);
        // The same key for another user is a separate variable, untouched when USER's K1 is
        // removed.
        DBController.insertContextVar("K1", "x", OTHER);
        try {
            Map<String, String> expected = new HashMap<>();
            expected.put("K1", "v1");
            expected.put("K2", "v2");
            assertEquals(expected, DBController.getContextVars(USER));

            DBController.removeContextVar("K1", USER);
            expected.remove("K1");
            assertEquals(expected, DBController.getContextVars(USER));
            assertEquals(Collections.singletonMap("K1", "x"), DBController.getContextVars(OTHER));
        } finally {
            // USER's K1 is already gone here; removing it again must not throw, or the test would
            // fail.
            DBController.removeContextVar("K1", USER);
            DBController.removeContextVar("K2", USER);
            DBController.removeContextVar("K1", OTHER);
        }
        assertTrue(DBController.getContextVars(OTHER).isEmpty());
    }
}
