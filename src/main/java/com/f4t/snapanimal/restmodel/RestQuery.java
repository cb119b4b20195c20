/*
 * Builds query descriptions that are sent to the server as JSON trees. A single node class plays
 * every role, told apart by its type string: a top-level query, an entity field with nested
 * sub-fields, a simple field or filter, or a compound filter holding clauses. Private helpers
 * create the leaf nodes, and the public static builders assemble a full query from them. Each node
 * has only the fields for its role filled; the rest stay null.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RestQuery {

    /**
     * Values for the type key; every node a builder creates sets one of them.
     */
    private static final String TYPE_ENTITY = "entity";
    private static final String TYPE_QUERY = "query";
    private static final String TYPE_SIMPLE = "simple";
    private static final String TYPE_COMPOUND = "compound";
    private static final String TYPE_ASC = "asc";
    private static final String TYPE_DESC = "desc";

    private static final String ROOT_ANIMALS = "Animal";
    private static final String ROOT_STAFF = "Staff";

    private static final String OPERATOR_EQ = "eq";
    private static final String OPERATOR_GE = "ge";
    private static final String OPERATOR_AND = "and";

    @Expose
    @SerializedName("id")
    private Long id;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("root")
    private String root;

    /**
     * Child nodes selected for output: simple ones name a field, while entity ones name a related
     * entity and carry their own fields list.
     */
    @Expose
    @SerializedName("fields")
    private List<RestQuery> fields;

    @Expose
    @SerializedName("field")
    private String field;

    @Expose
    @SerializedName("filters")
    private List<RestQuery> filters;

    @Expose
    @SerializedName("clauses")
    private List<RestQuery> clauses;

    @Expose
    @SerializedName("operator")
    private String operator;

    /**
     * Filter values are strings, so numeric ids are concatenated into text; for example, farmId 42
     * becomes "42".
     */
    @Expose
    @SerializedName("value")
    private String value;

    @Expose
    @SerializedName("entity")
    private String entity;

    /**
     * Boxed types, so builders that leave them unset, such as countAnimalsByFarm, keep them null
     * instead of 0.
     */
    @Expose
    @SerializedName("page")
    private Integer page;

    @Expose
    @SerializedName("size")
    private Integer size;

    @Expose
    @SerializedName("sorts")
    private List<RestQuery> sorts;

    @Expose
    @SerializedName("count")
    private Boolean count;

    public void setCount(Boolean count) {
        this.count = count;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    /**
     * A filter node compares one field path, such as farm.id, with a value using an operator such
     * as eq.
     */
    private static RestQuery newFilterSimple(String field, String operator, String value) {
        RestQuery rq = new RestQuery();
        rq.type = TYPE_SIMPLE;
        rq.field = field;
        rq.operator = operator;
        rq.value = value;
        return rq;
    }

    /**
     * Copies the varargs filters into clauses in the order given; with no filters the list is
     * empty, not null.
     */
    private static RestQuery newFilterCompound(String operator, RestQuery... filters) {
        RestQuery rq = new RestQuery();
        rq.type = TYPE_COMPOUND;
        rq.operator = operator;
        rq.clauses = new ArrayList<>();
        for (RestQuery filter: filters) {
            rq.clauses.add(filter);
        }
        return rq;
    }

    private static RestQuery newSimpleField(String field) {
        RestQuery rq = new RestQuery();
        rq.type = TYPE_SIMPLE;
        rq.field = field;
        return rq;
    }

    /**
     * An entity node for a related object. Each name becomes a simple child, so ("farm", "id",
     * "name") yields two sub-fields.
     */
    private static RestQuery newEntityField(String entity, String... fields) {
        RestQuery rq = new RestQuery();
        rq.type = TYPE_ENTITY;
        rq.entity = entity;
        rq.fields = new ArrayList<>();
        for (String f: fields) {
            rq.fields.add(newSimpleField(f));
        }
        return rq;
    }

    /**
     * Staff query selecting id, flagOwner, farm and account. Its filters are flagOwner eq "1" and
     * the farm's id.
     */
    public static RestQuery getOwnerByFarm(long farmId) {
        RestQuery q = new RestQuery();
        q.type = TYPE_QUERY;
        q.root = ROOT_STAFF;
        q.fields = new ArrayList<>();
        q.fields.add(newSimpleField("id"));
        q.fields.add(newSimpleField("flagOwner"));
        q.fields.add(newEntityField("farm", "id", "name"));
        q.fields.add(newEntityField("account", "id", "accountType"));
        q.filters = new ArrayList<>();
        q.filters.add(newFilterSimple("flagOwner", OPERATOR_EQ, "1"));
        q.filters.add(newFilterSimple("farm.id", OPERATOR_EQ, "" + farmId));
        return q;
    }

    /**
     * Selects the same fields as getOwnerByFarm but has a single filter on account.id and no
     * flagOwner check, so owner and non-owner links alike match the filter.
     */
    public static RestQuery getFarmsByOwner(long accountId) {
        RestQuery q = new RestQuery();
        q.type = TYPE_QUERY;
        q.root = ROOT_STAFF;
        q.fields = new ArrayList<>();
        q.fields.add(newSimpleField("id"));
        q.fields.add(newSimpleField("flagOwner"));
        q.fields.add(newEntityField("farm", "id", "name"));
        q.fields.add(newEntityField("account", "id", "accountType"));
        q.filters = new ArrayList<>();
        q.filters.add(newFilterSimple("account.id", OPERATOR_EQ, "" + accountId));
        return q;
    }

    /**
     * Selects the animal's own columns plus the ids of its status, farm, species and breed. Page
     * and size pass through unchecked and are autoboxed.
     */
    public static RestQuery getAnimalsByFarm(long farmId, int page, int size) {
        RestQuery q = new RestQuery();
        q.type = TYPE_QUERY;
        q.root = ROOT_ANIMALS;
        q.fields = new ArrayList<>();
        q.fields.add(newSimpleField("id"));
        q.fields.add(newSimpleField("birthDate"));
        q.fields.add(newSimpleField("sex"));
        q.fields.add(newSimpleField("name"));
        q.fields.add(newSimpleField("animalIdentifier"));
        q.fields.add(newSimpleField("nationalAnimalIdentifier"));
        q.fields.add(newSimpleField("updatedOn"));
        q.fields.add(newSimpleField("photoCaption"));
        q.fields.add(newSimpleField("photoUrl"));
        q.fields.add(newSimpleField("operationMode"));
        q.fields.add(newEntityField("animalStatus", "id"));
        q.fields.add(newEntityField("farm", "id", "name"));
        q.fields.add(newEntityField("species", "id"));
        q.fields.add(newEntityField("breed", "id"));
        q.filters = new ArrayList<>();
        q.filters.add(newFilterSimple("farm.id", OPERATOR_EQ, "" + farmId));
        q.page = page;
        q.size = size;
        return q;
    }

    /**
     * Uses the same farm filter as getAnimalsByFarm, but sets count to true and leaves fields,
     * page and size unset.
     */
    public static RestQuery countAnimalsByFarm(long farmId) {
        RestQuery q = new RestQuery();
        q.type = TYPE_QUERY;
        q.root = ROOT_ANIMALS;
        q.filters = new ArrayList<>();
        q.filters.add(newFilterSimple("farm.id", OPERATOR_EQ, "" + farmId));
        q.count = true;
        return q;
    }
}
