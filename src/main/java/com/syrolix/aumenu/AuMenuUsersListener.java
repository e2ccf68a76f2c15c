/*
 * Callbacks that report a login result, a signup error, or user data when no matching user exists.
 */
package com.syrolix.aumenu;

import java.util.Map;

interface AuMenuUsersListener {
    public void onUserLogin( Boolean  v_status, String  v_message );
    public void onSignupError( String  v_error );
    public void onUserNotExist( Map<String, String>  v_userdata );
}
