/*
 * Checks by reflection that every int constant in AppResources' nested classes equals the field of
 * the same name in the matching nested class of the generated R. It also checks that more than 700
 * such pairs match.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ResourcesTest {

	/** Every id the code hard-codes in AppResources is the id aapt gave the resource of that name. */
	@Test
	public void appResourcesAgreeWithTheBuiltResources() throws Exception {
		List<String> wrong = new ArrayList<>();
		int same = 0;
		for (Class<?> type : AppResources.class.getDeclaredClasses()) {
			Class<?> r;
			try {
				r = Class.forName(R.class.getName() + "$" + type.getSimpleName());
			} catch (ClassNotFoundException e) {
				continue;
			}
			for (Field f : type.getFields()) {
				Field built;
				try {
					built = r.getField(f.getName());
				} catch (NoSuchFieldException e) {
					continue;
				}
				// Any field of R whose type is not int is skipped, so it is neither counted nor
				// reported.
				if (built.getType() != int.class)
					continue;
				if (built.getInt(null) == f.getInt(null))
					same++;
				else
					wrong.add(type.getSimpleName() + "." + f.getName());
			}
		}
		assertEquals(new ArrayList<String>(), wrong);
		// The count makes the test fail if the two sets of class or field names stop lining up and
		// almost nothing gets compared.
		assertTrue(same > 700);
	}
}
