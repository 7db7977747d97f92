/*
 * Checked IOException subtype for zip-format errors, with or without a message.
 */
package net.elrivo.butterfly.launcher.themeservice;

import java.io.IOException;

public
class ZipException extends IOException {

	private static final long serialVersionUID = 8000196834066748623L;

    public ZipException() {
		super();
	}

	public ZipException(String detailMessage) {
		super(detailMessage);
	}

}
