/*
 * Parses the config file and shows, in slot order, the name of each parsed camera whose name is
 * non-empty as a row of a simple list.
 */
package landero.fasttelphone;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class ListSelector extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ConfigManager ocfg = new ConfigManager();
		
		ocfg.analyseConfigFile();
		
		ConfigManager.CameraInformations[] tmpcamsconfig = ocfg.GetCamerasInfos();
		
		ArrayList<String> newarray = new ArrayList<String>();
		
		for (int i=0; i<tmpcamsconfig.length; i++)
		{
			// The null check is needed because unused slots of the 100-slot array stay null.
			if (tmpcamsconfig[i] != null && !tmpcamsconfig[i].CameraName.isEmpty())
			{
				newarray.add(tmpcamsconfig[i].CameraName);
			}
		}
		
		String[] newtablestr = new String[newarray.size()];

		newarray.toArray(newtablestr);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.simplerow, newtablestr));

		
	}
}
