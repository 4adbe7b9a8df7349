package de.torrono.backup.app.id;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Assigns integer ids to Identifiable objects and hands back ids of removed objects for reuse.
 */
public class IdManager<T extends Identifiable>
{
    private Set<Integer> assignedIds = new TreeSet<>();
    private Set<Integer> freeIds = new TreeSet<>();

    public void addObject(List<T> objects, T object)
    {
        int newId;

        // With no freed id, the next id is the list size plus one, e.g. three objects give id 4.
        if (freeIds.isEmpty())
        {
            newId = objects.size() + 1;
        }
        else
        {
            // TreeSet iterates in ascending order, so the smallest freed id is reused first.
            newId = freeIds.iterator().next();
            freeIds.remove(newId);
        }

        object.setId(newId);
        objects.add(object);
        assignedIds.add(newId);
    }

    public void removeObject(List<T> objects, int id)
    {
        objects.removeIf(object -> object.getId() == id);
        freeIds.add(id);
        assignedIds.remove(id);
    }

    /**
     * Afterwards the ids below the highest one that no object holds are the freed ids, so they are
     * handed out before new ids come from the list size again, and no id is given twice.
     */
    public void normalizeIDs(List<T> objects) {
        // Leert freeIds und baut assignedIds aus den IDs der vorhandenen Objekte neu auf
        assignedIds.clear();
        freeIds.clear();
        int highestId = 0;
        for (T object : objects)
        {
            assignedIds.add(object.getId());
            highestId = Math.max(highestId, object.getId());
        }
        for (int id = 1; id < highestId; id++)
        {
            if (!assignedIds.contains(id))
            {
                freeIds.add(id);
            }
        }
    }
}
