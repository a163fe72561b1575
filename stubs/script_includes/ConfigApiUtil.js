/*
 * Stand-in for the ConfigApiUtil script include that the agent's instance supplies: builds the
 * HTTPRequest (agent HTTP client) for the Chef server API call to parameters.Endpoint.
 */
new Packages.com.glide.communications.HTTPRequest(parameters.Endpoint);
