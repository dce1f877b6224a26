/*
 * Plain data holder for one app entry: numeric id, name, icon URL, description text, download URL
 * and package name, each with a getter and setter. JSONobject builds these from server JSON, and
 * MyAdapter reads the name, icon URL and package name.
 */
package com.jalneria.downloader.classe;

public class Application {
    int app_id;
    String app_Nom;
    String app_icone;
    String Info;
    String download_URL;
    String packag;
    
    public Application()
    {}
    /**
     * Full form used by the purchased-apps parser, which passes an empty string for the
     * description.
     */
    public Application(int app_id, String app_Nom, String app_icone, String info, String download, String pack) {
        this.app_id = app_id;
        this.app_Nom = app_Nom;
        this.app_icone = app_icone;
        this.Info = info;
        this.download_URL = download;
        this.packag = pack;
    }
    /**
     * Leaves download_URL and packag null; the catalogue parser JSONParserApplication builds
     * entries with this form.
     */
    public Application(int app_id, String app_Nom, String app_icone, String info) {
        this.app_id = app_id;
        this.app_Nom = app_Nom;
        this.app_icone = app_icone;
        this.Info = info;
    }

    public int getApp_id() {
        return app_id;
    }

    public void setApp_id(int app_id) {
        this.app_id = app_id;
    }

    public String getApp_Nom() {
        return app_Nom;
    }

    public void setApp_Nom(String app_Nom) {
        this.app_Nom = app_Nom;
    }

    public String getApp_icone() {
        return app_icone;
    }

    public void setApp_icone(String app_icone) {
        this.app_icone = app_icone;
    }

    public String getInfo() {
        return Info;
    }

    public void setInfo(String info) {
        this.Info = info;
    }
    
    public String getDownload_URL() {
		return download_URL;
	}

	public void setDownload_URL(String download_URL) {
		this.download_URL = download_URL;
	}
	
	

	public String getPackag() {
		return packag;
	}
	public void setPackag(String packag) {
		this.packag = packag;
	}
}
