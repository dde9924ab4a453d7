package MITI.server.services.repository.backup;

/**
 * What a backup of a model holds besides its rows: with backupCache, the model file kept in the
 * repository is copied into a "cache" folder beside the backup file.
 */
public class BackupOptions
{
	private final boolean backupCache;

	public BackupOptions(boolean backupCache)
	{
		this.backupCache = backupCache;
	}

	/**
	 * The caller checks this to decide whether to copy the model file into the cache folder.
	 */
	public boolean backupCache()
	{
		return backupCache;
	}
}
