/*
 * Keeps a fixed list of login and password pairs for test accounts, exposed read-only and
 * searchable by login. Whether they are offered follows the application's logging flag through
 * areTestUsersEnabled.
 */
package com.syvavex.base.authorization;

import com.syvavex.base.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestUser {

    /**
     * Filled once by the static block; no method adds or removes entries afterwards.
     */
    private static ArrayList<TestUser> testUsers = new ArrayList<TestUser>();

    static {
        testUsers.add(new TestUser("john_111", "TEST_PASSWORD_PLACEHOLDER"));
        testUsers.add(new TestUser("john_222", "TEST_PASSWORD_PLACEHOLDER"));
        testUsers.add(new TestUser("john_74", "TEST_PASSWORD_PLACEHOLDER"));
        testUsers.add(new TestUser("john_76", "TEST_PASSWORD_PLACEHOLDER"));
        testUsers.add(new TestUser("john_503", "TEST_PASSWORD_PLACEHOLDER"));
        testUsers.add(new TestUser("bob_", "TEST_PASSWORD_PLACEHOLDER"));
        testUsers.add(new TestUser("tester_web", "TEST_PASSWORD_PLACEHOLDER"));
        testUsers.add(new TestUser("tester_m", "TEST_PASSWORD_PLACEHOLDER"));
    }

    private String login;
    private String password;

    /**
     * Tied to the application's logging flag rather than a separate setting.
     */
    public static boolean areTestUsersEnabled() {
        return BaseApplication.getInstance().isLogEnabled();
    }

    public static List<TestUser> getTestUsers() {
        // Callers get a read-only view and cannot change the shared list.
        return Collections.unmodifiableList(testUsers);
    }

    /**
     * Case-insensitive match returning the first hit; an unknown or null login gives null.
     */
    public static TestUser getTestUser(String login) {
        for (TestUser user : testUsers) {
            if (user.login.equalsIgnoreCase(login)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Private, so the static block is the only place that creates instances.
     */
    private TestUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

}
