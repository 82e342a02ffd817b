// Stand-in: SAGA API (org.ogf.saga) written for this project; a directory entry.
package org.ogf.saga.file;

import org.ogf.saga.namespace.NSDirectory;

public interface Directory extends NSDirectory {
}
