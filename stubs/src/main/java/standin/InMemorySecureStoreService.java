// Stand-in for the control tower's secrets vault (reached through ISecureStoreService): the
// entries are kept in memory for the life of the process.
package standin;

import com.dorsadex.bot.service.ISecureStoreService;
import com.dorsadex.bot.service.SecureEntryDTO;

import java.util.Date;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Save adds a new alias, update replaces the key and value of an existing one, reset clears its
 * value, delete removes it; each reports whether it changed anything. Reading an unknown alias
 * fails, as the vault answers "not found".
 */
public class InMemorySecureStoreService implements ISecureStoreService {

    private final Map<String, SecureEntryDTO> entries = new ConcurrentHashMap<>();

    @Override
    public SecureEntryDTO getEntry(String alias) {
        SecureEntryDTO entry = entries.get(alias);
        if (entry == null) {
            throw new NoSuchElementException("No secrets vault entry with alias '" + alias + "'");
        }
        return entry;
    }

    @Override
    public boolean saveEntry(String alias, String key, String value) {
        return entries.putIfAbsent(alias, new SecureEntryDTO(alias, key, value, new Date())) == null;
    }

    @Override
    public boolean updateEntry(String alias, String key, String value) {
        return entries.computeIfPresent(alias, (a, old) -> new SecureEntryDTO(a, key, value, new Date())) != null;
    }

    @Override
    public boolean resetEntry(String alias) {
        return entries.computeIfPresent(alias, (a, old) -> new SecureEntryDTO(a, old.getKey(), null, new Date())) != null;
    }

    @Override
    public boolean deleteEntry(String alias) {
        return entries.remove(alias) != null;
    }
}
