/*
 * Room entity mapped to table mars_billing_app, declaring no fields.
 */
package app.db;

import androidx.room.Entity;

@Entity(tableName = "mars_billing_app")
public class BillingAppEntity {
}
