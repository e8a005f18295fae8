/*
 * Declares its own FileProvider subclass, adding no behaviour of its own.
 */
package app.dranenex

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
