/*
 * Shows the current server's repository list in a list view backed by RepositoryListAdapter. The
 * preferences and list are loaded once in onCreate from the current connection's server, and the
 * list is written back to the preferences on each pause. The home button simply finishes the
 * activity.
 */
package com.jalnetia.resmd;

import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.RepositoryList;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.ServerPreferences;
import com.jalnetia.resmd.model.ServerPreferencesFactory;

public class RepositoryListConfigurationActivity extends ExpiringSessionActivity {
	private RepositoryListAdapter repositoryListAdapter;
	private RepositoryList repositoryList;
	private ServerPreferences serverPreferences;
	@Override
    protected void onCreate(Bundle $savedInstanceState) {
        super.onCreate($savedInstanceState);
        setContentView(R.layout.repository_list);
        setTitle(R.string.repository_list_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        initialize();
	}
	

	private void initialize() {
		// Requires a current connection: getCurrentServerConnection returns a static that is null
		// until it is set, and calling getServer on null throws NullPointerException.
		Server server = ResMDApplication.getCurrentServerConnection().getServer();
        serverPreferences = ServerPreferencesFactory.get(getApplication(), server);
		repositoryList = serverPreferences.getRepositoryList();
		repositoryListAdapter = new RepositoryListAdapter(this, repositoryList);
		ListView list = (ListView)findViewById(R.id.repository_list);
		list.setAdapter(repositoryListAdapter);
	}
	
	@Override
    protected void onPause() {
		// Changes are persisted on every pause, not only on exit. onCreate is the only place the
		// preferences are opened, so they are closed once, in onDestroy.
		serverPreferences.setRepositoryList(repositoryList);
        super.onPause();
    }
	
	@Override
    public void onDestroy(){
		serverPreferences.close();
		super.onDestroy();
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case android.R.id.home:
    		// Returning true marks the up button as handled, so the superclass never sees it.
    		finish();
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
	
}
