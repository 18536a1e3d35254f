// Stand-in for the Facebook Android SDK (outside code, not served by any registry): graph request methods.
package com.facebook;

public enum HttpMethod { GET, POST }
