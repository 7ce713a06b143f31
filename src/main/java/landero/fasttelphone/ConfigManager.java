/*
 * Reads config.ini from the root of external storage line by line, tracks which section it is in,
 * and fills fixed 100-slot arrays of camera and door records. After parsing, it joins each door to
 * the camera whose number matches the door's camera= value and returns one pipe-separated string
 * per door. The parsed arrays are kept in fields, so the lookup and getter methods only see data
 * after analyseConfigFile has run.
 */
package landero.fasttelphone;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ConfigManager {

	/**
	 * Camera records from the last analyseConfigFile call; null before that call, and unused slots
	 * stay null.
	 */
	private CameraInformations[] tCameraInformations;

	private DoorInformations[] tDoorsInformations;
	
	
	public String[] analyseConfigFile() {

		// Section state: 0 in [cameras], 1 in a [camera_N] section, 2 in [doors], 3 in a [door_N]
		// section; it decides where count=, name= and dtmf= lines go.
		int position = 0;
		int DeclaredNumberOfCameras = 0;
		int declaredNumberOfDoors = 0;
		String currentcamnumber = "";
		

		DoorInformations[] myDoorsInfos = new DoorInformations[100];

		CameraInformations[] myCamsInfos = new CameraInformations[100];

		
		try {		
			BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory().getPath() + "/config.ini"));
		    String line;

			while ((line = br.readLine()) != null) {

				if (line.equals("[cameras]")) {
					
					position = 0;
				}
				else if (line.startsWith("[camera_")) {
					
					position = 1;
					// Records are indexed by how many camera sections have been seen, not by the
					// number in the header, so a first section [camera_5] fills slot 0.
					DeclaredNumberOfCameras ++;
					// For "[camera_3]", substring(8) gives "3]" and removing the bracket leaves
					// "3", which doors later compare with their camera= value.
					currentcamnumber = line.substring(8);
					currentcamnumber = currentcamnumber.replaceFirst("]", "");
				}
				else if (line.startsWith("[doors]")) {
					
					position = 2;
				}
				else if (line.startsWith("[door_")) {

					position = 3;
					declaredNumberOfDoors ++;
				}
				else if (line.startsWith("count=")) {
					// A count= line under [cameras] or [doors] creates the empty records that the
					// numbered sections later fill, so it has to come before those sections;
					// count= anywhere else is ignored.
					switch (position) {
						case 0:
							int inFileDeclaredCameras;
						
							inFileDeclaredCameras = Integer.parseInt(line.substring(6));
							for (int i=0; i<inFileDeclaredCameras; i++) {
								
								myCamsInfos[i] = new CameraInformations();
								myCamsInfos[i].Init(); 
							}
							break;
							
						case 2: 
							int inFileDeclaredDoors;

							inFileDeclaredDoors = Integer.parseInt(line.substring(6));
							for (int i=0; i<inFileDeclaredDoors; i++) {
								
								myDoorsInfos[i] = new DoorInformations();
								myDoorsInfos[i].Init();
							}
							
							break;
							
						default:
							break;
					}
				}
				else if ((line.startsWith("name=")) && (line.length() > 5)) {
					if (position == 1) {
						myCamsInfos[DeclaredNumberOfCameras -1].setCameraName(line.substring(5));
						myCamsInfos[DeclaredNumberOfCameras -1].setCameraNumber(currentcamnumber);
					}
					else if (position == 3) {
						myDoorsInfos[declaredNumberOfDoors -1].SetDoorName(line.substring(5));
					}
				}
				else if ((line.startsWith("dtmf=")) && (line.length() > 5)) {
					if (position == 1) {
						myCamsInfos[DeclaredNumberOfCameras - 1].setCameraDTMF(line.substring(5));
					}
					else if (position == 3) {
						myDoorsInfos[declaredNumberOfDoors -1].SetDTMF(line.substring(5));
					}
				}				
				else if ((line.startsWith("username=")) && (line.length() > 9)) {
					myCamsInfos[DeclaredNumberOfCameras - 1].setUserName(line.substring(9));
				}
				else if ((line.startsWith("password=")) && (line.length() > 9)) {
					myCamsInfos[DeclaredNumberOfCameras - 1].setPassword(line.substring(9));
				} 
				else if ((line.startsWith("port=")) && (line.length() > 5)) {
					myCamsInfos[DeclaredNumberOfCameras - 1].setPort(line.substring(5));
				} 
				else if ((line.startsWith("path=")) && (line.length() > 5)) {
					myCamsInfos[DeclaredNumberOfCameras - 1].setCameraPath(line.substring(5));
				} 
				else if ((line.startsWith("camera=")) && (line.length() > 7)) {
					myDoorsInfos[declaredNumberOfDoors -1].SetCameraNumber(line.substring(7));
				} 
				else if ((line.startsWith("tel=")) && (line.length() > 4)) {
					myDoorsInfos[declaredNumberOfDoors -1].SetTelNumber(line.substring(4));
				} 
				else if ((line.startsWith("endCallDtmf=")) && (line.length() > 12)) {
					myDoorsInfos[declaredNumberOfDoors -1].SetEndCallDTMF(line.substring(12));
				} 
				else if ((line.startsWith("address=")) && (line.length() > 8)) {
					myCamsInfos[DeclaredNumberOfCameras - 1].SetCameraAddress(line.substring(8));
				} 

			}
			br.close();
		}
		catch (IOException e)
		{
		}

		// One entry per door in slot order; slots without a door stay null.
		String[] TableDoorCam = new String[100];
		
		// Only the first 10 door slots are scanned, each against the first 10 camera slots, and
		// each scan stops at the first null slot.
		for (int x = 0; ((x < 10) && (myDoorsInfos[x] != null)); x++) {
			
			boolean trouve = false;
			
			TableDoorCam[x] = myDoorsInfos[x].DoorName;
			
			for (int y = 0; ((y < 10) && (myCamsInfos[y] != null) && (trouve == false)); y++) {
												
				if (myDoorsInfos[x].CameraNumber.equals(myCamsInfos[y].CameraNumber)) {
					trouve = true;
					
					// For door Gate with camera=2, where camera_2 has name=Front, port=8080,
					// path=video, username=u and password=p, the entry becomes
					// "Gate|Front|:8080/video|u|p"; a door with no matching camera keeps just its
					// name.
					TableDoorCam[x] = TableDoorCam[x] + "|"
							+ myCamsInfos[y].getCameraName() + "|"
							+ myCamsInfos[y].getCameraUrl() + "|"
							+ myCamsInfos[y].getUserName() + "|"
							+ myCamsInfos[y].getPassword();
				}
			}
		}
		
		tCameraInformations = myCamsInfos;
		tDoorsInformations = myDoorsInfos;
		
		return TableDoorCam;
	}

	/**
	 * Returns the first door whose name equals psDoorName exactly, or null if none does; the walk
	 * stops at the first empty slot and needs analyseConfigFile to have filled the array.
	 */
	public DoorInformations GetDoorsInfobyName (String psDoorName)
	{
		boolean trouve = false;
		int cpt = 0;
		
		while ((cpt < tDoorsInformations.length) && (tDoorsInformations[cpt] != null) && (trouve == false) ) 
		{
			if (tDoorsInformations[cpt].DoorName.equals(psDoorName)) {
				return tDoorsInformations[cpt];
			}
			cpt = cpt + 1;
			 
		}
		return null;
	}

	public CameraInformations GetCameraInfobyName (String psCameraName) {
		boolean trouve = false;
		int cpt = 0;
			
		while ((cpt < tCameraInformations.length) && (tCameraInformations[cpt] != null) && (trouve == false) ) 
		{
			if (tCameraInformations[cpt].CameraName.equals(psCameraName)) {
				return tCameraInformations[cpt];
			}

			cpt = cpt + 1;
		}
		
		return null;
	}

	public CameraInformations[] GetCamerasInfos () {
		return this.tCameraInformations;
	}
	
	public DoorInformations[] GetDoorsInfos () {
		return this.tDoorsInformations;
	}

	
	/**
	 * Values of one camera section; Init sets every field to an empty string, so later comparisons
	 * and string joins get empty strings rather than null.
	 */
	public class CameraInformations
	{
		public String CameraName;
		
		public String CameraNumber;
		
		public String DTMF;

		public String CameraAddress;
		
		public String UserName;
		
		public String Password;
		
		public String Port;
		
		public String Path;
		
		public void Init()
		{
			this.CameraName = "";
			
			this.CameraNumber = new String();
			
			this.CameraAddress = "";
			
			this.DTMF = "";
			
			this.UserName = "";
			
			this.Password = "";
			
			this.Port = "";
			
			this.Path = "";
		}
		
		public String getCameraUrl() {
			// Builds only the port and path part: port 8080 and path video give ":8080/video", and
			// the address is not included.
			String sCameraUrl = ":" + this.Port + "/" + this.Path;
			
			return sCameraUrl;
		}

		public void setCameraName(String pValue) {
			this.CameraName = pValue;
		}

		public void setCameraNumber(String pValue) {
			this.CameraNumber = pValue;
		}

		public void setCameraDTMF(String pValue) {
			this.DTMF = pValue;
		}

		public void setUserName(String pValue) {
			this.UserName = pValue;
		}

		public void setPassword(String pValue) {
			this.Password = pValue;
		}

		public void setPort(String pValue) {
			this.Port = pValue;
		}

		public void setCameraPath(String pValue) {
			this.Path = pValue;
		}

		public String getUserName() {
			return this.UserName;
		}


		public String getPassword() {
			return this.Password;
		}

		public String getCameraName() {
			return this.CameraName;
		}

		public String GetCameraAddress () {
			return this.CameraAddress;
		}
		
		public void SetCameraAddress (String IPadresse) {
			this.CameraAddress = IPadresse;
		}
		
		
	}

	
	/**
	 * Values of one door section; CameraNumber links it to the camera whose [camera_N] header
	 * carried the same N.
	 */
	public class DoorInformations
	{
		public String DoorName;
		
		public String Tel;
		
		public String DTMF;

		public String EndCallDTMF;
		
		public String CameraNumber;

		public void Init()
		{
			this.DoorName = "";
			
			this.Tel = "";
			
			this.DTMF = "";
			
			this.EndCallDTMF = "";
			
			this.CameraNumber = "";
		}
		
		public void SetDoorName(String pValue) {
			this.DoorName = pValue;
		}
		
		public void SetTelNumber(String pValue) {
			this.Tel = pValue;
		}

		public void SetDTMF(String pValue) {
			this.DTMF = pValue;
		}

		public void SetEndCallDTMF(String pValue) {
			this.EndCallDTMF = pValue;
		}
		
		public void SetCameraNumber(String pValue) {
			this.CameraNumber = pValue;
		}
		
		public String getCameraNumber() {
			return this.CameraNumber;
		}
		
		
	}
	
}
