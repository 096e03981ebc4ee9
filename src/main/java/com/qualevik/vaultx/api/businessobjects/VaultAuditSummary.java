package com.qualevik.vaultx.api.businessobjects;

import java.util.Date;

/**
 * Class to store User Vault Audit Summary
 */
public class VaultAuditSummary {
	
	/** Vault Id */
	private String vaultId;
	
	/** Api Id */
	private String apiId;
	
	/** Api Name */
	private String apiName;
	
	/** Creating User */
	private String creatingUser;
	
	/** Creating Application */
	private String creatingApplication;
	
	/** FileName */
	private String fileName;
	
	/** OriginalFileName */
	private String originalFileName;
	
	/** Created Date */
	private Date createdDTM;

	/**
	 * Constructor to store User Vault Audit Summary
	 * @param vaultId
	 * @param apiId
	 * @param apiName
	 * @param creatingUser
	 * @param creatingApplication
	 * @param fileName
	 * @param originalFileName
	 * @param createdDTM
	 */
	public VaultAuditSummary(String vaultId, String apiId, String apiName, String creatingUser, String creatingApplication, String fileName, String originalFileName, Date createdDTM) {
		// All seven identifiers are Strings taken by position, so swapping two of them, such as
		// fileName and originalFileName, still compiles; callers must keep this order. Null values
		// are stored as given.
		this.vaultId = vaultId;
		this.apiId = apiId;
		this.apiName = apiName;
		this.creatingUser = creatingUser;
		this.creatingApplication = creatingApplication;
		this.fileName = fileName;
		this.originalFileName = originalFileName;
		// The Date is kept by reference, not copied, so a caller that later changes that Date
		// object also changes this summary's created time.
		this.createdDTM = createdDTM;
	}

	/**
	 * Method to get Vault Id
	 * @return vaultId
	 */
	public String getVaultId() {
		return vaultId;
	}

	/**
	 * Method to set Vault Id
	 * @param vaultId
	 */
	public void setVaultId(String vaultId) {
		this.vaultId = vaultId;
	}

	/**
	 * Method to get Api Id
	 * @return apiId
	 */
	public String getApiId() {
		return apiId;
	}

	/**
	 * Method to set Api Id
	 * @param apiId
	 */
	public void setApiId(String apiId) {
		this.apiId = apiId;
	}
	
	/**
	 * Method to get API Name
	 * @return apiName
	 */
	public String getApiName() {
		return apiName;
	}

	/**
	 * Method to set API Name
	 * @param apiName
	 */
	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	/**
	 * Method to get Creating User
	 * @return creatingUser
	 */
	public String getCreatingUser() {
		return creatingUser;
	}

	/**
	 * Method to set Creating User
	 * @param creatingUser
	 */
	public void setCreatingUser(String creatingUser) {
		this.creatingUser = creatingUser;
	}

	/**
	 * Method to get Creating App
	 * @return creatingApplication
	 */
	public String getCreatingApplication() {
		return creatingApplication;
	}

	/**
	 * Method to set Creating Application
	 * @param creatingApplication
	 */
	public void setCreatingApplication(String creatingApplication) {
		this.creatingApplication = creatingApplication;
	}

	/**
	 * Method to get File Name
	 * @return fileName
	 */
	public String getFileName() {
		return fileName; 
	}

	/**
	 * Method to set File Name
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Method to get Created DateTime
	 * @return createdDTM
	 */
	public Date getCreatedDTM() {
		// Returns the stored Date object itself, so changing it changes this summary.
		return createdDTM;
	}

	/**
	 * Method to set Created DateTime
	 * @param createdDTM
	 */
	public void setCreatedDTM(Date createdDTM) {
		this.createdDTM = createdDTM;
	}

	/**
	 * Method to get Original FileName
	 * @return originalFileName
	 */
	public String getOriginalFileName() {
		return originalFileName;
	}

	/**
	 * Method to set Original FileName
	 * @param originalFileName
	 */
	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

}
