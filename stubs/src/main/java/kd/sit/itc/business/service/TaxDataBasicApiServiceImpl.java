// Stand-in for the tax app's tax data basic service (TaxDataBasicApiService), over the entity store.
package kd.sit.itc.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

/**
 * A tax data basic (itc_taxdatabasic) ties a tax file to a year-month and carries the file version
 * the calculation uses, with the version's references and declaration fields.
 */
public class TaxDataBasicApiServiceImpl {

    static final String BASIC = TaxFileApiServiceImpl.APP + "_taxdatabasic";

    /** References copied from the file version to the basic (by id). */
    private static final String[] REFS = {"taxunit", "org", "company", "employment", "taxperson", "percre",
        "pernontsprop", "empposorgrel", "taxcontact", "overseasperson", "specialinfo", "bankcard", "investor"};

    /** Values copied from the file version to the basic. */
    private static final String[] VALUES = {"declarestatus", "changetype"};

    /** Creates the basics of the task's year-month for the files with a version in the task period. */
    public List<DynamicObject> createNewTaxDataBasic(TaxTaskEntity task, Set<Long> taxFileBoIds) {
        List<DynamicObject> rows = new ArrayList<>();
        TaxFileApiServiceImpl.versions(taxFileBoIds, task.getStartDate(), task.getEndDate()).values().forEach(file -> {
            DynamicObject basic = EntityStore.newRow(BASIC);
            basic.set("yearmonth", task.yearMonth());
            basic.set("status", "C");
            basic.set("calstatus", "0");
            basic.set("caltimes", 0);
            basic.set("srcrefnum", "0");
            assign(basic, file);
            rows.add(basic);
        });
        return save(rows);
    }

    /** Points each basic at its file's version in effect within the task period and saves it. */
    public List<DynamicObject> updateAssignTaxDataBasicDys(TaxTaskEntity task, List<DynamicObject> basics) {
        Map<Long, DynamicObject> files = TaxFileApiServiceImpl.versions(
            basics.stream().map(b -> b.getLong("taxfile.boid")).collect(Collectors.toSet()), task.getStartDate(), task.getEndDate());
        basics.forEach(basic -> {
            DynamicObject file = files.get(basic.getLong("taxfile.boid"));
            if (file != null) {
                assign(basic, file);
            }
        });
        return save(basics);
    }

    private static void assign(DynamicObject basic, DynamicObject file) {
        basic.set("taxfile", file.getLong("id"));
        for (String ref : REFS) {
            long id = file.getLong(ref);
            basic.set(ref, id == 0L ? null : id);
        }
        for (String value : VALUES) {
            basic.set(value, file.get(value));
        }
    }

    private static List<DynamicObject> save(List<DynamicObject> rows) {
        if (!rows.isEmpty()) {
            EntityStore.save(rows.toArray(new DynamicObject[0]));
        }
        return rows;
    }
}
