package snr.keikopos.feature.master

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.masterDao
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.rememberToast
import snr.keikopos.util.BackHandler

/** A column besides kode and nama: a choice of [options] (value to label), or with [multi] a set of them stored comma-separated. */
class MasterField(
    val column: String,
    val label: String,
    val options: () -> List<Pair<String, String>>,
    val required: Boolean = false,
    val multi: Boolean = false
)

/** A kode/nama master table and its screen; [onInsert] gives the columns a new row takes besides the form's. */
class MasterSpec(
    val title: String,
    val subtitle: String,
    val table: String,
    val fields: List<MasterField> = emptyList(),
    val onInsert: () -> Map<String, Any?> = { emptyMap() }
)

fun masterOptions(table: String, valueColumn: String = "kode"): () -> List<Pair<String, String>> =
    { DatabaseHelper.getDatabase().masterDao().options(table, valueColumn) }

/** The list-and-form every master screen shares; [extra] shows below the form, given the saved row's id. */
@Composable
fun MasterCrudScreen(
    spec: MasterSpec,
    onBack: () -> Unit,
    header: @Composable () -> Unit = {},
    extra: @Composable (selectedId: String?, toast: (ToastLevel, String) -> Unit) -> Unit = { _, _ -> }
) {
    BackHandler(onBack = onBack)
    val dao = remember { DatabaseHelper.getDatabase().masterDao() }
    val columns = remember(spec) { listOf("kode", "nama") + spec.fields.map { it.column } }
    val options = remember(spec) { spec.fields.associate { it.column to it.options() } }
    var rows by remember(spec) { mutableStateOf(dao.list(spec.table, columns)) }
    var selectedId by remember(spec) { mutableStateOf<String?>(null) }
    var form by remember(spec) { mutableStateOf(mapOf<String, String>()) }
    val toastState = rememberToast()
    val toast: (ToastLevel, String) -> Unit = { level, message -> toastState.show(message, level) }
    fun edit(id: String?, values: Map<String, String>) {
        selectedId = id
        form = values
    }
    fun save() {
        val values = columns.associateWith { form[it].orEmpty().trim() }
        val missing = (listOf("kode" to "Kode", "nama" to "Nama") + spec.fields.filter { it.required }.map { it.column to it.label })
            .firstOrNull { values[it.first].isNullOrEmpty() }
        val multi = spec.fields.filter { it.multi }.map { it.column }
        when {
            missing != null -> toast(ToastLevel.Warning, "${missing.second} wajib diisi")
            dao.idOfKode(spec.table, values.getValue("kode")).let { it != null && it != selectedId } ->
                toast(ToastLevel.Danger, "Kode ${values["kode"]} sudah dipakai")
            else -> runCatching {
                // An empty choice is stored as NULL, so the references to other tables hold.
                val row = values.mapValues { (c, v) -> v.takeIf { it.isNotEmpty() || c in multi } }
                dao.save(spec.table, selectedId, row + if (selectedId == null) spec.onInsert() else emptyMap())
            }.onSuccess {
                edit(it, values)
                rows = dao.list(spec.table, columns)
                toast(ToastLevel.Success, "Data ${values["kode"]} tersimpan")
            }.onFailure { toast(ToastLevel.Danger, "Gagal menyimpan: ${it.message}") }
        }
    }
    fun delete() {
        val id = selectedId ?: return toast(ToastLevel.Warning, "Pilih data yang akan dihapus")
        runCatching { dao.delete(spec.table, id) }.onSuccess {
            edit(null, emptyMap())
            rows = dao.list(spec.table, columns)
            toast(ToastLevel.Success, "Data dihapus")
        }.onFailure { toast(ToastLevel.Danger, "Data masih dipakai, tidak bisa dihapus") }
    }

    val list = @Composable { modifier: Modifier ->
        Box(modifier) {
            CommonSurfaceCard {
                LazyColumn(Modifier.fillMaxSize()) {
                    if (rows.isEmpty()) item { Text("Belum ada data", Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall) }
                    items(rows, key = { it.id }) { row ->
                        Row(
                            Modifier.fillMaxWidth().clickable { edit(row.id, row.values) }
                                .background(if (row.id == selectedId) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Text(row.values["kode"].orEmpty(), fontWeight = FontWeight.Bold, modifier = Modifier.width(120.dp))
                            Text(row.values["nama"].orEmpty())
                        }
                        HorizontalDivider()
                    }
                }
            }
        }
    }
    val editor = @Composable { modifier: Modifier ->
        Box(modifier) {
            CommonSurfaceCard {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(if (selectedId == null) "Data Baru" else "Ubah Data", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    listOf("kode" to "Kode", "nama" to "Nama").forEach { (c, label) ->
                        CommonCompactOutlinedInput(form[c].orEmpty(), { form = form + (c to it) }, label, Modifier.fillMaxWidth())
                    }
                    spec.fields.forEach { f ->
                        val value = form[f.column].orEmpty()
                        if (f.multi) {
                            Text(f.label, style = MaterialTheme.typography.labelMedium)
                            val checked = value.split(',').map { it.trim() }
                            FlowRow {
                                options.getValue(f.column).forEach { (key, label) ->
                                    Row(
                                        Modifier.toggleable(key in checked, role = Role.Checkbox) { on ->
                                            val keys = options.getValue(f.column).map { it.first }.filter { if (it == key) on else it in checked }
                                            form = form + (f.column to keys.joinToString(","))
                                        }.padding(end = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Checkbox(key in checked, null)
                                        Text(label, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        } else {
                            MasterChoiceInput(f.label, options.getValue(f.column), value) { form = form + (f.column to it) }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CommonCompactOutlinedButton("Simpan", ::save)
                        CommonCompactOutlinedButton("Hapus", ::delete)
                        CommonCompactOutlinedButton("Baru", { edit(null, emptyMap()) })
                    }
                    extra(selectedId, toast)
                }
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = spec.title, subtitle = spec.subtitle, onBack = onBack)
            header()
            if (CommonUiDimens.isWideScreen()) {
                Row(Modifier.fillMaxSize().padding(CommonUiDimens.spacingSm)) {
                    list(Modifier.weight(1f))
                    editor(Modifier.weight(1f))
                }
            } else {
                Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingSm)) {
                    editor(Modifier.weight(1.5f))
                    list(Modifier.weight(1f))
                }
            }
        }
        SnackbarHost(toastState.host, Modifier.align(Alignment.BottomCenter)) { CustomToastSnackbar(it, toastState.level) }
    }
}

/** A read-only field that picks one of [options] (value to label) from a menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MasterChoiceInput(label: String, options: List<Pair<String, String>>, value: String, modifier: Modifier = Modifier.fillMaxWidth(), onSelect: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // Escape while the menu is open closes only the menu, not the screen.
    BackHandler(enabled = expanded) { expanded = false }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        CommonCompactOutlinedInput(
            value = options.firstOrNull { it.first == value }?.second ?: value,
            onValueChange = {},
            label = label,
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
            readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { (v, l) -> DropdownMenuItem(text = { Text(l) }, onClick = { onSelect(v); expanded = false }) }
        }
    }
}
