/*
 * Serializable holder for one person's profile: name, id, picture, gender, email, first and last
 * name, position as lat and lng strings, group number, device token and birthday, each read and
 * written through a lowercase-named getter and setter. Every string starts as "" rather than null,
 * and selected starts at 0.
 */
package com.prinovex.listener;

import java.io.Serializable;

public class FaceBookInfo implements Serializable {
	/**
	 * A fixed id lets stored or passed copies read back under this class as long as the fields
	 * still match.
	 */
	private static final long serialVersionUID = 1L;
	private String name = "";
	private String id = "";
	private String picture = "";
	private String gender = "";
	private String email = "";
	private String first_name = "";
	private String last_name = "";
	/**
	 * Coordinates are kept as text, so callers parse them before doing any arithmetic.
	 */
	private String lat = "";
	private String lng = "";
	private String groupnumber = "";
	private String devicetoken = "";
	private String birthday = "";
	/**
	 * An int flag with no range check; any value set is returned unchanged.
	 */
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
	public void setid(String val){
		id = val;
	}
	
	public String getpicture(){
		return picture;
	}
	public void setpicture(String val){
		picture = val;
	}

	public String getgender(){
		return gender;
	}
	public void setgender(String val){
		gender = val;
	}

	public String getfirst_name(){
		return first_name;
	}
	public void setfirst_name(String val){
		first_name = val;
	}
	
	public String getlast_name(){
		return last_name;
	}
	public void setlast_name(String val){
		last_name = val;
	}

	public String getemail(){
		return email;
	}
	public void setemail(String val){
		email = val;
	}

	public String getlat(){
		return lat;
	}
	public void setlat(String val){
		lat = val;
	}
	
	public String getlng(){
		return lng;
	}
	public void setlng(String val){
		lng = val;
	}
	
	public String getgroupnumber(){
		return groupnumber;
	}
	public void setgroupnumber(String val){
		groupnumber = val;
	}
	
	public String getdevicetoken(){
		return devicetoken;
	}
	public void setdevicetoken(String val){
		devicetoken = val;
	}

}
