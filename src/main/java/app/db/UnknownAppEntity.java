/*
 * Room entity mapped to table mars_unknown_app, declaring no fields.
 */
package app.db;

import androidx.room.Entity;

@Entity(tableName = "mars_unknown_app")
public class UnknownAppEntity {
}
