/*
 * Collects file rows to transfer, counting In rows as downloads and Out rows as uploads as they
 * are added. sort can reorder the rows so one direction comes first, using compareByPriority with
 * the chosen TransferKind. Iteration walks the list in its current order.
 */
package app.transfer;

import app.config.ReplicaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class TransferQueue implements Iterable<ReplicaFileRow> {

   /**
    * Puts the preferred type first: In for Downloads, Out for Uploads. Any pair where neither or
    * both rows have the preferred type compares equal. Undefined throws, and sort avoids that by
    * returning early.
    */
   public static int compareByPriority(final TransferKind priority,
                                       final ReplicaFileRow o1,
                                       final ReplicaFileRow o2) {
      ReplicaType replicaTypePriority;
      switch (priority) {
         case Downloads:
            replicaTypePriority = ReplicaType.In;
            break;
         case Uploads:
            replicaTypePriority = ReplicaType.Out;
            break;
         default:
            throw new IllegalArgumentException("Unknown priority");
      }

      // Equal types compare as 0, including when both have the preferred type.
      if (o1.getReplicaType() == o2.getReplicaType()) {
         return 0;
      }

      if (o1.getReplicaType() == replicaTypePriority) {
         return -1;
      } else if (o2.getReplicaType() == replicaTypePriority) {
         return 1;
      } else {
         return 0;
      }
   }

   public final List<ReplicaFileRow> items = new ArrayList<>();
   /**
    * These counters only grow, since nothing here removes items.
    */
   public final AtomicInteger downloadCount = new AtomicInteger();
   public final AtomicInteger uploadCount = new AtomicInteger();

   public boolean add(final ReplicaFileRow item) {
      boolean added = items.add(item);

      final var replicaType = item.getReplicaType();
      // Rows of any other type are added to the list but counted in neither total.
      if (replicaType == ReplicaType.In) {
         downloadCount.addAndGet(1);
      } else if (replicaType == ReplicaType.Out) {
         uploadCount.addAndGet(1);
      }

      return added;
   }

   public int getDownloadCount() {
      return downloadCount.get();
   }

   public int getUploadCount() {
      return uploadCount.get();
   }

   public synchronized void sort(final TransferKind priority) {
      // Undefined leaves the order untouched.
      if (priority == TransferKind.Undefined) {
         return;
      }

      // Collections.sort is stable, so rows keep their order within each group. For example,
      // Downloads turns [Out a, In b, Out c] into [In b, Out a, Out c].
      Collections.sort(items, (o1, o2) -> compareByPriority(priority, o1, o2));
   }

   public boolean isEmpty() {
      return items.isEmpty();
   }

   @Override
   public Iterator<ReplicaFileRow> iterator() {
      return items.iterator();
   }

}
