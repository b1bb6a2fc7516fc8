/*
 * Event data carrying the finished request.
 */
package calrinor.client;

import calrinor.event.EventArgs;

/**
 * Carries the service request that has completed.
 */
public class ServiceRequestCompletedEventArgs implements EventArgs {
	/**
	 * Its status and result are read from the request itself.
	 */
	private final ServiceRequest serviceRequest;

	public ServiceRequestCompletedEventArgs(ServiceRequest serviceRequest) {
		this.serviceRequest = serviceRequest;
	}

	public ServiceRequest getServiceRequest() {
		return serviceRequest;
	}
}
