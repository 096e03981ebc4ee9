package com.qualevik.vaultx.api.businessobjects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class to store User Vault Audit Summaries
 */
public class VaultUserAuditSummaries {

	/** Alias */
	private String alias; 
	
	/**
	 * Starts as an empty list, so the getter returns null only after setVaultAuditSummary(null).
	 */
	private List<VaultAuditSummary> vaultAuditSummary = new ArrayList<VaultAuditSummary>();
	
	/** CreatedDate */
	private Date createdDateTime;
	
	/** LastLogin Date */
	private Date lastLoginDateTime;
	
	/**
	 * Constructor to store User Vaults Summary
	 * @param alias
	 * @param createdDateTime
	 * @param lastLoginDateTime 
	 */
	public VaultUserAuditSummaries(String alias, Date createdDateTime,
			Date lastLoginDateTime) {
		this.alias = alias;
		this.createdDateTime = createdDateTime;
		this.lastLoginDateTime = lastLoginDateTime;
	}

	/**
	 * Method to get Alias
	 * @return alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Method to set Alias
	 * @param alias
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Method to get VaultAuditSummaries
	 * @return vaultAuditSummary
	 */
	public List<VaultAuditSummary> getVaultAuditSummary() {
		// Returns the live list, so entries a caller adds or removes change this object.
		return vaultAuditSummary;
	}

	/**
	 * Method to set vaultAuditSummary 
	 * @param vaultAuditSummary
	 */
	public void setVaultAuditSummary(List<VaultAuditSummary> vaultAuditSummary) {
		// Keeps the given list reference, so later changes to that list show up here.
		this.vaultAuditSummary = vaultAuditSummary;
	}

	/**
	 * Method to get CreatedDate
	 * @return createdDateTime
	 */
	public Date getCreatedDateTime() {
		return createdDateTime;
	}

	/**
	 * Method to set CreatedDate
	 * @param createdDateTime
	 */
	public void setCreatedDateTime(Date createdDateTime) {
		this.createdDateTime = createdDateTime;
	}

	/**
	 * Method to get LastLoginDate
	 * @return lastLoginDateTime
	 */
	public Date getLastLoginDateTime() {
		return lastLoginDateTime;
	}

	/**
	 * Method to set LastLoginDate
	 * @param lastLoginDateTime
	 */
	public void setLastLoginDateTime(Date lastLoginDateTime) {
		this.lastLoginDateTime = lastLoginDateTime;
	}

}
