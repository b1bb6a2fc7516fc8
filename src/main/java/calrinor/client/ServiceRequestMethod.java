/*
 * HTTP verbs a service request can use.
 */
package calrinor.client;

/**
 * The HTTP method of a service request.
 */
public enum ServiceRequestMethod {
	Get,
	Post,
	Delete
}
