/* Stand-in for the web script framework of Alfresco Content Services: only what the jalradex module calls. */
package org.springframework.extensions.webscripts;

public class Cache {
}
