package com.zalrelix.utility;

import java.security.BasicPermission;

/**
	* A named permission of the client, checked by its security manager before protected operations.
	*/
public final class QnextPermission extends BasicPermission {
    private static final long serialVersionUID = 1L;

    public QnextPermission(String name) {
        super(name);
    }
}				// QnextPermission
