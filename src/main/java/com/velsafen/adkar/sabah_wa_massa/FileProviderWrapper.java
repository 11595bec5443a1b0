/*
 * Extends the support library FileProvider with no added behavior; everything is inherited.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {

}
