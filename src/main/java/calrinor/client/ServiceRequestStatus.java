/*
 * Lifecycle states of a service request.
 */
package calrinor.client;

/**
 * The progress of a service request.
 */
public enum ServiceRequestStatus {
	NotStarted,
	InProgress,
	Success,
	Failure
}
