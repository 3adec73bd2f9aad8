// Stand-in for the gateway host (com.garvozo.ignition): a table of the records of one type, with their actions.
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.Collections;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

/**
 * One row per record of {@link #getRecordMeta()} in the internal database, one column per calculated field,
 * then the row's actions (edit, delete, any others); the "new" action below. A null action is left out.
 */
public abstract class RecordActionTable<R extends SRecordInstance> extends ConfigPanel {
    /** A column: a value computed from the record, under a header from the bundle. */
    public interface ICalculatedField<R> {
        Object getFieldvalue(R record);

        String getHeaderKey();
    }

    protected final IConfigPage configPage;

    protected RecordActionTable(IConfigPage configPage) {
        super(null);
        this.configPage = configPage;
    }

    @Override
    @SuppressWarnings("unchecked")
    public IModel<String> getTitleModel() {
        return new RecordTypeNameModel(getRecordMeta(), "RecordActionTable.Title");
    }

    protected abstract RecordMeta getRecordMeta();

    protected List<ICalculatedField<R>> getCalculatedFields() {
        return Collections.emptyList();
    }

    protected abstract WebMarkupContainer newEditRecordAction(String id, R record);

    protected abstract WebMarkupContainer newRecordAction(String id);

    /** Other actions of a record's row. */
    protected void addRecordInstanceActions(RepeatingView view, R record) {
    }

    /** The panel the actions return to. */
    protected ConfigPanel getActionParentPanel() {
        return this;
    }

    protected WebMarkupContainer newDeleteRecordAction(String id, R record) {
        return new DeleteAction(id, record);
    }

    @Override
    protected void onInitialize() {
        super.onInitialize();
        List<ICalculatedField<R>> columns = getCalculatedFields();
        add(new ListView<>("header", columns) {
            @Override
            protected void populateItem(ListItem<ICalculatedField<R>> item) {
                item.add(new Label("title", new LenientResourceModel(item.getModelObject().getHeaderKey())));
            }
        });

        ListView<R> rows = new ListView<>("row", new LoadableDetachableModel<List<R>>() {
            @Override
            @SuppressWarnings("unchecked")
            protected List<R> load() {
                return IgnitionWebApp.get().getContext().getPersistenceInterface().query(new SQuery<R>(getRecordMeta()));
            }
        }) {
            @Override
            protected void populateItem(ListItem<R> item) {
                R record = item.getModelObject();
                item.add(new ListView<>("cell", columns) {
                    @Override
                    protected void populateItem(ListItem<ICalculatedField<R>> cell) {
                        cell.add(new Label("value", Model.of(String.valueOf(cell.getModelObject().getFieldvalue(record)))));
                    }
                });
                item.add(orHidden(newEditRecordAction("edit", record), "edit"));
                item.add(orHidden(newDeleteRecordAction("delete", record), "delete"));
                RepeatingView actions = new RepeatingView("actions");
                addRecordInstanceActions(actions, record);
                item.add(actions);
            }
        };
        add(rows);
        add(new WebMarkupContainer("empty") {
            @Override
            protected void onConfigure() {
                super.onConfigure();
                setVisible(rows.getModelObject().isEmpty());
            }
        });
        add(orHidden(newRecordAction("new"), "new"));
    }

    private static WebMarkupContainer orHidden(WebMarkupContainer action, String id) {
        return action != null ? action : (WebMarkupContainer) new WebMarkupContainer(id).setVisible(false);
    }

    private class DeleteAction extends Link<Void> {
        private final R record;

        DeleteAction(String id, R record) {
            super(id);
            this.record = record;
            setBody(new LenientResourceModel("RecordActionTable.DeleteRecordAction.Label"));
            add(AttributeModifier.append("class", "delete"));
            IModel<String> confirm = () -> "return confirm('" + getString("RecordActionTable.DeleteRecordAction.Confirm",
                null, "Delete?").replace("'", "\\'") + "');";
            add(AttributeModifier.replace("onclick", confirm));
        }

        @Override
        public void onClick() {
            IgnitionWebApp.get().getContext().getPersistenceInterface().deleteRecord(record);
            IgnitionSession.get().info(getString("RecordActionTable.DeleteRecordAction.Done", null, "Deleted."));
        }
    }
}
