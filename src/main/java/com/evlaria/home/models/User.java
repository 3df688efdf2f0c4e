package com.evlaria.home.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import unnamed.BaseModel;
import unnamed.CollectionUtils;
import unnamed.DatabaseHelper;
import unnamed.DatabaseManager;
import unnamed.RequestManager;

/**
 * The signed-in user, one row. currentUser is read back from the table the first time this class
 * is used (RequestManager.init takes its token from it), so a user stays signed in across starts.
 */
@DatabaseTable(tableName = "users")
public class User extends BaseModel {
    public static User currentUser = restore();

    @DatabaseField
    private String email;

    @DatabaseField
    private String authToken;

    @DatabaseField
    private String userId;

    public String getEmail() {
        return email;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private static User restore() {
        List<User> users = (List<User>) DatabaseManager.getInstance().getAll(User.class);
        return CollectionUtils.isNotEmpty(users) ? users.get(0) : null;
    }

    /**
     * Replaces any stored user with this one and makes it current.
     */
    public static void login(String email, String authToken) {
        if (currentUser != null) {
            DatabaseManager.getInstance().delete(currentUser);
        }
        User user = new User();
        user.email = email;
        user.authToken = authToken;
        DatabaseManager.getInstance().save(user);
        currentUser = user;
    }

    /**
     * Forgets the token and empties every table: the rooms, bulbs and scenes belong to the account.
     */
    public static void logout() {
        currentUser = null;
        if (RequestManager.getInstance() != null) {
            RequestManager.getInstance().setAuthToken(null);
        }
        DatabaseHelper.getInstance().resetDatabase();
    }

    /**
     * The server's user id when known, else null.
     */
    public static String getCurrentUserID() {
        return currentUser == null ? null : currentUser.getUserId();
    }
}
