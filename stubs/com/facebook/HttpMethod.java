// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): graph request methods.
package com.facebook;

public enum HttpMethod { GET, POST }
