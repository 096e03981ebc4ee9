package com.qualevik.identityx.api;

/**
 * A resource for a provider (related to this app or device).
 * @see IXService#getProviders()
 */
public class IXProvider implements Comparable {
	/**
	 * Set once from the response at construction and never changed afterwards.
	 */
	private byte[] icon;
	private String identifier;
	private String name;

	IXProvider(IXResponse response) {
		this.identifier = response.getProviderIdentifier();
		this.name = response.getProviderName();
		this.icon = response.getProviderIcon();
	}

	/**
	 * Compares the provider with another provider by name for the purpose of sorting and list presentation.
	 * @param obj Another provider.
	 * @return 0 if both names are equal, a negative value if this provider sorts first, a positive value if the given provider sorts first.
	 */
	@Override
	public int compareTo(Object obj) {
		// Ordering is String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha". A
		// non-provider argument throws ClassCastException.
		IXProvider provider = (IXProvider) obj;
		return this.name.compareTo(provider.getName());
	}

	/**
	 * The icon image data.
	 */
	public byte[] getIcon() {
		return this.icon;
	}

	/**
	 * The unique provider identifier.
	 */
	public String getIdentifier() {
		return this.identifier;
	}

	/**
	 * The friendly provider name.
	 */
	public String getName() {
		return this.name;
	}

}
