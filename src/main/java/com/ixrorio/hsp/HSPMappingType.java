package com.ixrorio.hsp;

/**
 * The accounts a member can be mapped to.
 */
public enum HSPMappingType {
	FACEBOOK
}
