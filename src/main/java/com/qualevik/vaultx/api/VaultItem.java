/*
 * Models one file or folder in a vault with its id, parent id, name, type, size, trust level,
 * upload state and audit stamps. Items are built through static factories or copied field by
 * field. Folders made by createFolder carry no size or trust. Static helpers take a name from a
 * slash path. getDeviceCompatibleName turns the stored name into a local file name and adds a
 * default extension by type.
 */
package com.qualevik.vaultx.api;

public class VaultItem {
	public static final String TYPE_FOLDER = "FOLDER";
	public static final String TYPE_PHOTO = "PHOTO";
	public static final String TYPE_NOTE = "NOTE";
	public static final String TYPE_OTHER = "OTHER";

    public static final String STATE_UPLOAD_PENDING = "PENDING_UPLOAD_VERIFICATION";
    public static final String STATE_VERIFIED = "VERIFIED";

	public static final String TRUST_LOW = "Low";
	public static final String TRUST_MEDIUM = "Medium";
	public static final String TRUST_HIGH = "High";
	
	private String id;
	private String parentId;
	private String name;
	private String type;
	private long size;
	private String trust;
	/**
	 * New items start verified. setState can mark them pending upload verification, after which
	 * isVerified reports false.
	 */
	private String state = STATE_VERIFIED;
	private String path;
	private String created;
	private String createdBy;
	private String lastUpdated;
	private String lastUpdatedBy;
	private String lastAccessed;
	private String lastAccessedBy;
	
	/**
	 * Copies every field, including id and state.
	 */
	public VaultItem(VaultItem v) {
		this.parentId = v.parentId;
		this.name = v.name;
		this.type = v.type;
		this.size = v.size;
		this.trust = v.trust;
		this.state = v.state;
		this.id = v.id;
		this.path = v.path;
		this.created = v.created;
		this.createdBy = v.createdBy;
		this.lastUpdated = v.lastUpdated;
		this.lastUpdatedBy = v.lastUpdatedBy;
		this.lastAccessed = v.lastAccessed;
		this.lastAccessedBy = v.lastAccessedBy;
	}
	
	/**
	 * Builds an item with no id. The six-argument constructor chains here and then sets the id.
	 */
	private VaultItem(String parentId, String name, String type, long size, String trust) {
		this.parentId= parentId;
		this.name = name;
		this.type = type;
		this.size = size;
		this.trust = trust;
		this.id = null;
	}

	private VaultItem(String id, String parentId, String name, String type, long size, String trust) {
		this(parentId, name, type, size, trust);
		this.id = id;
	}

	/**
	 * Folder form: size stays 0 and trust stays null.
	 */
	private VaultItem(String id, String parentId, String name) {
		this.id = id;
		this.parentId= parentId;
		this.name = name;
		this.type = TYPE_FOLDER;
	}

	public static VaultItem createItem(String id, String parentId, String name, String type, long size, String trust) {
		return new VaultItem(id, parentId, name, type, size, trust);
	}

	/**
	 * Root folder named "/" with size 0 and low trust.
	 */
	public static VaultItem createRootFolder() {
		return new VaultItem("", "", "/", TYPE_FOLDER, 0, TRUST_LOW);
	}
	
	public static VaultItem createFolder(String id, String parentId, String name) {
		return new VaultItem(id, parentId, name);
	}
	
	/**
	 * Returns the last path segment after dropping one trailing slash. "/docs/a.txt" gives
	 * "a.txt", "/docs/" gives "docs", and "/" is returned unchanged.
	 */
	static public String parseName(String path) {
		
		int index = lastIndexOf(path, '/');
		if (!path.equals("/")) {
			if (index != -1 && index == path.length() - 1) {
				path = path.substring(0, index);
				index = lastIndexOf(path, '/');
			}
			if (index != -1) {
				path = path.substring(index + 1);
			}
		}
		
		return path;
	}
	
	/**
	 * Scans backwards from the last character for ch and returns its index, or -1 if absent. An
	 * empty string gives -1 because the start index becomes -1.
	 */
	public static int lastIndexOf(String str, int ch) {
		int fromIndex = str.length();
		int length = str.length();

	    char chars[] = str.toCharArray();
	    
	    if (fromIndex >= length) {
            fromIndex = length - 1;
        }
	    	    	
	    for (int i = fromIndex; i >= 0; --i) {
	        if (chars[i] == ch) {
	            return i;
	        }
	    }
	    return -1;		
	}
	
	
	/**
	 * Walks the name from the end, so the first period met, which is the last one, is kept as the
	 * extension dot. Earlier periods and the listed invalid characters become underscores.
	 */
	public String getDeviceCompatibleName() {
		// pipe, backslash, question mark, asterisk, double quote, colon, less than, greater than, square brackets, single quote, forward slash
		final String INVALID_CHARS = "|\\?*\"<:>[]'/";
		
		StringBuffer buf = new StringBuffer(name);

		
		// only allow a single period for the extension, any other 
		// periods are replaced with underscores
		boolean periodFlag = false;
		for (int i=buf.length()-1; i>=0; i--) {
			char c = buf.charAt(i);
			
			if (c == '.') {
				if (!periodFlag) {
					periodFlag = true;
				} else {
					buf.setCharAt(i, '_');
				}
			} else {
				if (INVALID_CHARS.indexOf(c) != -1) {
					buf.setCharAt(i, '_');
				}
			}
		}		

		// if there is no extension then add the default extension for the type
		if (!periodFlag) {
			if (TYPE_NOTE.equals(type)) {
				buf.append(".txt");
			} else if (TYPE_PHOTO.equals(type)) {
				buf.append(".jpg");
			}
		}
		
		
		return buf.toString();
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(id);
		buf.append(",");
		buf.append(parentId);
		buf.append(",");
		buf.append(name);
		buf.append(",");
		buf.append(type);
		buf.append(",");
		buf.append(size);
		buf.append(",");
		buf.append(trust);
		buf.append(",");
		buf.append(created);
		buf.append(",");
		buf.append(lastAccessed);
		buf.append(",");
		buf.append(lastUpdated);
		return buf.toString();
	}
	
	public boolean isFolder() {
		return TYPE_FOLDER.equals(type);
	}

	public String getFolder() {
		return parentId;
	}
	
	public void setFolder(String folder) {
		this.parentId = folder;
	}
	
	public String getExternalPath() {
		return path;
	}
	
	public void setExternalPath(String path) {
		this.path = path;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the text from the last period inclusive, for example ".jpg", or null if the name has
	 * none.
	 */
	public String getExtension() {
		String ext = null;
		int index = name.lastIndexOf('.');
		if (index != -1) {
			ext = name.substring(index, name.length());
		}		
		return ext;
	}
	
	public String getType() {
		return type;
	}
	
	public long getSize() {
		return size;
	}
	
	public String getTrust() {
		return trust;
	}
	
	public void setTrust(String trust) {
		this.trust = trust;
	}

    /**
     * Only the exact VERIFIED value counts. A null state gives false.
     */
    public boolean isVerified() {
        return (STATE_VERIFIED.equals(state));
    }

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getId() {
		return id;
	}

	/**
	 * Package-private, so only code in this package can assign an id after creation.
	 */
	void setId(String id) {
		this.id = id;
	}

	public String getCreatedDate() {
		return created;
	}
	
	public String getCreatedBy() {
		return createdBy;
	}
	
	public String getLastUpdatedDate() {
		return lastUpdated;
	}
	
	public String getLastUpdatedBy() {
		return lastUpdatedBy;
	}
	
	public String getLastAccessedDate() {
		return lastAccessed;
	}
	
	public String getLastAccessedBy() {
		return lastAccessedBy;
	}
	
	/**
	 * Each of these setters stores a date string together with who performed the action.
	 */
	public void setCreatedBy(String date, String by) {
		this.created = date;
		this.createdBy = by;
	}
	
	public void setLastUpdatedBy(String date, String by) {
		this.lastUpdated = date;
		this.lastUpdatedBy = by;
	}

	public void setLastAccessedBy(String date, String by) {
		this.lastAccessed = date;
		this.lastAccessedBy = by;
	}

    public String getParentId() {
        return parentId;
    }
	
}
