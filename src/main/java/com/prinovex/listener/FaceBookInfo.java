package com.prinovex.listener;

import java.io.Serializable;

/**
 * Serializable profile holder. Strings default to "" rather than null, so callers can read them
 * unchecked.
 */
public class FaceBookInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Accessor names are all lower case, for example getfirst_name. Bean-based mapping infers
	 * property names from these accessor names, so renaming them changes those names.
	 */
	private String name = "";
	private String id = "";
	private String picture = "";
	private String gender = "";
	private String email = "";
	private String first_name = "";
	private String last_name = "";
	private String lat = "";
	private String lng = "";
	private String groupnumber = "";
	private String devicetoken = "";
	private String birthday = "";
	private int selected = 0;
	
	public int getselected(){
		return selected;
	}
	public void setselected(int val){
		selected = val;
	}

	public String getbirthday(){
		return birthday;
	}
	public void setbirthday(String val){
		birthday = val;
	}

	public String getname() {
		return name;
	}
	public void setname(String val) {
		name = val;
	}
	public String getid(){
		return id;
	}
	public void setid(String name){
		id = name;
	}
	
	public String getpicture(){
		return picture;
	}
	public void setpicture(String name){
		picture = name;
	}

	public String getgender(){
		return gender;
	}
	public void setgender(String name){
		gender = name;
	}

	public String getfirst_name(){
		return first_name;
	}
	public void setfirst_name(String name){
		first_name = name;
	}
	
	public String getlast_name(){
		return last_name;
	}
	public void setlast_name(String name){
		last_name = name;
	}

	public String getemail(){
		return email;
	}
	public void setemail(String name){
		email = name;
	}

	public String getlat(){
		return lat;
	}
	public void setlat(String name){
		lat = name;
	}
	
	public String getlng(){
		return lng;
	}
	public void setlng(String name){
		lng = name;
	}
	
	public String getgroupnumber(){
		return groupnumber;
	}
	public void setgroupnumber(String name){
		groupnumber = name;
	}
	
	public String getdevicetoken(){
		return devicetoken;
	}
	public void setdevicetoken(String name){
		devicetoken = name;
	}

}
