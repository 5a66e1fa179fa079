package dratania.rasoulallah.net;

import androidx.core.content.FileProvider;

/** The app's FileProvider, registered in the manifest under "dratania.rasoulallah.net.provider". */
public class GenericFileProvider extends FileProvider {
}
