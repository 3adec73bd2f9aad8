// Stand-in for the gateway host (com.garvozo.ignition): a form component bound to one record field.
package com.garvozo.ignition.gateway.web.models;

import simpleorm.dataset.SFieldMeta;

public interface IRecordFieldComponent {
    SFieldMeta getFieldMeta();
}
