/*
 * Checks that EntityUtils.getObject fills a new entity from a Response's pv params or from a
 * string map. In keys, '-' maps to '_', and fields declared in a superclass are filled. int and
 * long values convert to each other, strings are parsed into numeric fields, and unknown keys are
 * passed over.
 */
package net.galvelix.sotp.entity;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import net.galvelix.service.entity.ContactInfo;
import net.galvelix.service.entity.DepartmentInfo;

import org.junit.Test;

public class EntityUtilsTest {

	@Test
	public void responseMapsNamesSuperclassFieldsAndNumbers() {
		Response res = new Response();
		res.addPv(new PvParam("dep-name", "Sales")); // GroupInfo's field, '-' to '_'
		res.addPv(new PvParam("dep_code", 12)); // int into Long
		res.addPv(new PvParam("emp_count", 30L)); // bigint into int
		res.addPv(new PvParam("ent_code", 9L));
		// DepartmentInfo has no such field; the test passes only if getObject skips it without
		// throwing.
		res.addPv(new PvParam("no_such_field", "x"));
		DepartmentInfo d = EntityUtils.getObject(res, DepartmentInfo.class);
		assertEquals("Sales", d.getDep_name());
		assertEquals(Long.valueOf(12L), d.getDep_code());
		assertEquals(30, d.getEmp_count());
		assertEquals(Long.valueOf(9L), d.getEnt_code());
	}

	@Test
	public void mapConvertsStringsToNumbers() {
		Map<String, String> map = new HashMap<String, String>();
		// "con-id" fills con_id, and "42" is parsed into a Long.
		map.put("con-id", "42");
		map.put("phone", "13800");
		map.put("state", "1");
		map.put("name", "Li");
		ContactInfo c = EntityUtils.getObject(map, ContactInfo.class);
		assertEquals(Long.valueOf(42L), c.getCon_id());
		assertEquals(Long.valueOf(13800L), c.getPhone());
		assertEquals(1, c.getState());
		assertEquals("Li", c.getName());
	}
}
