/*
 * Keeps MidpResource objects in an array sorted by resource id, so lookups, inserts and removals
 * use a binary search and then shift elements. The methods that change or scan the array are
 * synchronized on the list. Unloading a resource releases it and can report it to the
 * ReactorController. freeLeastUsedResource scores the resources it is allowed to unload by usage,
 * age, caching, kind and size, then unloads the lowest scorer once the total data reaches a
 * threshold; getStatus prints the same scoring. shouldWaitOn decides which resources are still
 * worth waiting for.
 */
package com.dorvovik;

public class MidpResourceList {

   /**
    * Starting capacity of the backing array; addResource doubles it each time it is full, so 32
    * becomes 64, then 128.
    */
   public static final int INITIAL_ARRAY_SIZE = 32;
   /**
    * freeLeastUsedResource unloads only when the summed getDataCount of all resources is at least
    * this value.
    */
   public static final int UNLOAD_ALWAYS_ALLOWED_SIZE = 20000;
   /**
    * In milliseconds: a resource whose load time is older than this is no longer waited on by
    * shouldWaitOn.
    */
   private static final long LOADING_TIMEOUT = 30000;
   /**
    * In milliseconds: a resource must have been loaded at least this long before it can be
    * unloaded.
    */
   public static final int UNLOAD_MIN_LOADED_TIME = 5000;
   /**
    * In milliseconds: a resource must have gone unused at least this long before it can be
    * unloaded.
    */
   public static final int UNLOAD_MIN_USED_TIME = 5000;
   
   private ReactorController reactorController;
   /**
    * Slots 0 to loadedResourceCount-1 hold resources in ascending id order, and every slot at or
    * above it is null.
    */
   private int loadedResourceCount;
   private MidpResource[] resourceStoreArray;


   public MidpResourceList(ReactorController rc) {
      reactorController = rc;
      loadedResourceCount = 0;
      resourceStoreArray = new MidpResource[INITIAL_ARRAY_SIZE];
   }


   /**
    * Binary search over the occupied slots. It returns the index on a match, otherwise -(insertion
    * point + 1), which is always negative. Example with ids "a","c" and key "b": i=0 gives "a"<"b"
    * so low=1; i=1 gives "c">"b" so high=0; the loop ends and the method returns -2.
    */
   private int resourceSearch(String resource_id) {
      int low = 0;
      int high = loadedResourceCount - 1;

      while (low <= high) {
         int i = (low + high) >>> 1;
         MidpResource mid_val = resourceStoreArray[i];
         int cmp = mid_val.getResourceId().compareTo(resource_id);

         if (cmp < 0)
            low = i + 1;
         else if (cmp > 0)
            high = i - 1;
         else
            return i; // key found
      }
      return -(low + 1); // key not found.
   }

   
   /**
    * Returns null when no resource has this id.
    */
   public synchronized MidpResource getResource(String res_id) {
      int index = resourceSearch(res_id);
      
      if (index >= 0)
         return resourceStoreArray[index];
      
      return null;
   }

   
   /**
    * If the id is already present, the stored resource is returned and the argument is not
    * inserted, so callers must use the return value.
    */
   public synchronized MidpResource addResource(MidpResource res) {
      int index = resourceSearch(res.getResourceId());
      
      if (index >= 0) {
         // Return the old resource
         res = resourceStoreArray[index];
      } else {
         // Decodes the insertion point, for example -2 becomes 1. The loop below shifts from the
         // top down so that each element moves into a free slot before its old slot is
         // overwritten.
         int insert_index = -1 - index;
         
         // Check if array needs to be resized
         if (loadedResourceCount >= resourceStoreArray.length) {
            MidpResource[] res_array = new MidpResource[resourceStoreArray.length << 1];
            System.arraycopy(resourceStoreArray, 0, res_array, 0, loadedResourceCount);
            resourceStoreArray = res_array;
         }

         // Move elements above insert_index
         for (int i=loadedResourceCount;i>insert_index;i--)
            resourceStoreArray[i] = resourceStoreArray[i-1];
         
         resourceStoreArray[insert_index] = res;
         loadedResourceCount++;
      }
      
      return res;
   }
   
   
   /**
    * Releases the resource, closes the gap by shifting later elements left, and reports the
    * removal to the controller only when asked. Returns the removed resource, or null if the id is
    * absent.
    */
   public synchronized MidpResource unloadResource(String resource_id, boolean remove_resource_obj_references) {
      MidpResource mr = null;
      int index = resourceSearch(resource_id);

      if (index >= 0) {
         mr = resourceStoreArray[index];
         mr.releaseResource();

         for (int i = index; i < loadedResourceCount - 1; i++)
            resourceStoreArray[i] = resourceStoreArray[i + 1];

         loadedResourceCount--;
         // Nulls the slot that was freed so the array keeps no reference to the removed object.
         resourceStoreArray[loadedResourceCount] = null;
         
         if (remove_resource_obj_references)
            reactorController.resourceUnloaded(mr);
      }
      
      return mr;
   }

   
   /**
    * Releases every resource and empties the list first. The controller is notified only after the
    * count is zero, so its callbacks see an empty list.
    */
   public synchronized void clear() {
      MidpResource[] rem = new MidpResource[loadedResourceCount];
      int i;

      for (i = 0; i < loadedResourceCount; i++) {
         resourceStoreArray[i].releaseResource();
         rem[i] = resourceStoreArray[i];
         resourceStoreArray[i] = null;
      }
      loadedResourceCount = 0;

      for (i = 0; i < rem.length; i++)
         reactorController.resourceUnloaded(rem[i]);
   }

   
   public int size() {
      return loadedResourceCount;
   }
   
   
   public MidpResource getResource(int index) {
      return resourceStoreArray[index];
   }
   
   
   /**
    * Total of getDataCount over all loaded resources.
    */
   public synchronized int getDataCount() {
      int count = 0;

      for (int i = 0; i < loadedResourceCount; i++)
         count += resourceStoreArray[i].getDataCount();
      
      return count;
   }

   
   /**
    * Returns the first waiting resource in id order, or null if none is waiting.
    */
   public synchronized MidpResource getCurrentWaitingResource() {
      for (int i = 0; i < loadedResourceCount; i++) 
         if (shouldWaitOn(resourceStoreArray[i]))
            return resourceStoreArray[i];

      return null;
   }

   
   public synchronized int getWaitingResourceCount() {
      int c = 0;
      for (int i = 0; i < loadedResourceCount; i++) 
         if (shouldWaitOn(resourceStoreArray[i]))
            c++;
      
      return c;
   }
   
   
   public boolean shouldWaitOn(MidpResource mr) {
      // Cutoff time: a resource loaded before this moment is treated as timed out.
      long loading_timeout = ReactorController.currentTimeMillis() - LOADING_TIMEOUT;
      
      if (mr.isProgressPending && mr.getPreloadReferenceCount() > 0 
            && mr.getLoadTime() >= loading_timeout 
               && !mr.isAvailable())
         return true;

      return false;
   }
   
   
   /**
    * Picks the eligible resource with the lowest score. A resource is eligible only if it has
    * data, no pending progress, no preload references, and has passed both minimum times. Returns
    * the data count freed, or 0 when nothing qualifies or the total is below
    * UNLOAD_ALWAYS_ALLOWED_SIZE.
    */
   public synchronized int freeLeastUsedResource() {
      long current_time = ReactorController.currentTimeMillis();
      MidpResource least_used_res = null;
      long usage_score = Long.MAX_VALUE;
      long data_size = 0;
      
      for (int i=0;i<loadedResourceCount;i++) {
         MidpResource mr = resourceStoreArray[i];
         // Counted before the eligibility checks, so skipped resources still add to the total used
         // by the threshold check.
         data_size += mr.getDataCount();

         // Loop past resources with incomplete progress
         if (mr.getDataCount() <= 0 || mr.isProgressPending || mr.getPreloadReferenceCount() > 0)
            continue;
         
         long time_since_load = current_time - mr.getLoadTime();
         
         if (time_since_load < UNLOAD_MIN_LOADED_TIME)
            continue;
         
         long time_since_last_usage = current_time - mr.getLastUsageTime();

         if (time_since_last_usage < UNLOAD_MIN_USED_TIME)
            continue;
         
         // time_since_load is at least 5000 here, so the divisor is at least 50 and never zero.
         // Example: 3 uses over 10000 ms gives 3*10000/100 = 300; not cached makes it 3000, not an
         // image makes it 12000.
         long usage_frequency = mr.getUsageCount() * 10000 / ((time_since_load) / 100);

         if (!mr.isCached())
            usage_frequency *= 10;
         
         if (!mr.isImage())
            usage_frequency *= 4;
         
         // Continuing the example with 6000 ms since last use: 1,200,000 - 6000 + 5000 + 5000 =
         // 1,204,000, minus the resource size. Frequent use, no caching and not being an image
         // raise the score and keep the resource; large size and long idle time lower it.
         long score = 100 * usage_frequency - time_since_last_usage;

         if (!mr.isCached())
            score += 5000;
         
         if (!mr.isImage())
            score += 5000;
         
         score = score - mr.getResourceSize();
         
         if (score < usage_score) {
            least_used_res = mr;
            usage_score = score;
         }
      };
      
      if (least_used_res != null) {
         // Unloads through unloadResource with controller notification; that call runs on the
         // monitor this thread already holds.
         if (data_size >= UNLOAD_ALWAYS_ALLOWED_SIZE) {
            int data_count = least_used_res.getDataCount();
            Console.println("Unloading resource "+least_used_res.getResourceId()+" with size "+data_count);
            Console.println("Usage count "+least_used_res.getUsageCount());
            Console.println("Time since load "+(current_time - least_used_res.getLoadTime()));
            Console.println("Time since last usage "+(current_time - least_used_res.getLastUsageTime()));
            unloadResource(least_used_res.getResourceId(), true);
            
            return data_count;
         }
      }
      
      return 0;
   }
   
   
   /**
    * Prints why each resource is skipped, or its score terms. It follows the same checks and
    * formula as freeLeastUsedResource but changes nothing.
    */
   public void getStatus() {
      long current_time = ReactorController.currentTimeMillis();
      long data_size = 0;
      
      for (int i=0;i<loadedResourceCount;i++) {
         MidpResource mr = resourceStoreArray[i];
         data_size += mr.getDataCount();

         if (mr.getDataCount() <= 0) {
            Console.println("No data available for resource "+mr.getResourceId());
            continue;
         }
         
         // Loop past resources with incomplete progress
         if (mr.isProgressPending) {
            Console.println("Resource "+mr.getResourceId()+" has pending progress.");
            continue;
         }
         
         if (mr.getPreloadReferenceCount() > 0) {
            Console.println("Preload refs "+mr.getPreloadReferenceCount()+" for resource "+mr.getResourceId());
            continue;
         }
         
         long time_since_load = current_time - mr.getLoadTime();
         
         if (time_since_load < UNLOAD_MIN_LOADED_TIME) {
            Console.println("Last load "+time_since_load+" for resource "+mr.getResourceId());
            continue;
         }
         
         long time_since_last_usage = current_time - mr.getLastUsageTime();

         if (time_since_last_usage < UNLOAD_MIN_USED_TIME) {
            Console.println("Last usage "+time_since_last_usage+" for resource "+mr.getResourceId());
            continue;
         }
         
         
         long usage_frequency = mr.getUsageCount() * 10000 / ((time_since_load) / 100);

         if (!mr.isCached())
            usage_frequency *= 10;
         
         if (!mr.isImage())
            usage_frequency *= 4;
         
         long score = 100 * usage_frequency - time_since_last_usage;

         if (!mr.isCached())
            score += 5000;
         
         if (!mr.isImage())
            score += 5000;
         
         score = score - mr.getResourceSize();
         
         Console.println("Res "+mr.getResourceId()+": score="+score+", freq="+usage_frequency+", usage="+mr.getUsageCount()+", cached="+mr.isCached()+", size="+mr.getResourceSize()+", time_load="+time_since_load+", time_usage="+time_since_last_usage);
      };
      
   }
}
