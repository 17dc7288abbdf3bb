/*
 * Inflates the credits layout and turns on the action bar's Up arrow, which onOptionsItemSelected
 * handles by finishing this activity.
 */
package it.gartevo.mkplayer.view;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import it.gartevo.mkplayer.R;

/**
 * Shows the credits text, with Up back to the main screen.
 */
public class CreditsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credits);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up arrives as android.R.id.home; finish() closes this screen rather than starting a new
		// main screen, and other items go to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
