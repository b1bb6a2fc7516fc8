/*
 * Carries string encoding parameters for a view update. The no-argument constructor starts an
 * empty HashMap, while the other stores the caller's map itself, which the getter returns.
 */
package calrinor.ui;

import java.util.HashMap;
import java.util.Map;

import calrinor.event.EventArgs;

public class ViewUpdatedEventArgs implements EventArgs{

	private Map<String, String> parameters;

	public ViewUpdatedEventArgs(){
		super();
		parameters = new HashMap<String, String>();
	}

	public ViewUpdatedEventArgs(Map<String, String> parameters){
		super();
		this.parameters = parameters;
	}

	public Map<String,String> getEncodingParameters(){
		return parameters;
	}
}
