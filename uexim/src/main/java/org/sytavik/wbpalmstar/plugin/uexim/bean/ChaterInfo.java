package org.sytavik.wbpalmstar.plugin.uexim.bean;

/**
 * The logged-in account: IM id and password.
 */
public class ChaterInfo {

	private String imid;
	private String pwd;

	public String getImid() {
		return imid;
	}

	public void setImid(String imid) {
		this.imid = imid;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

}
