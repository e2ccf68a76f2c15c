/*
 * Callbacks that report a saved rating, a rating error, or the user's stored rating.
 */
package com.syrolix.aumenu;

interface AuMenuRatingListener {
	public void onRatingSaved( String  v_message );
    public void onRatingError( String  v_error );
    public void onUserRatingResponse( Integer  v_response );
}
