/* Replacement for the maker's library enumeration MIRStitchingImplStatus: whether a stitching between two models is implemented. */
package MITI.sdk;

public enum MIRStitchingImplStatus
{
	UNDEFINED, IMPLEMENTED, NOT_IMPLEMENTED
}
