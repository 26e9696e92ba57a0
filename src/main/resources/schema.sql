-- Every table of the local database, and the rows the program needs to start.
-- Statements are separated by a semicolon at the end of a line.

CREATE TABLE IF NOT EXISTS perusahaan (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT,
    tipe_usaha TEXT
);

CREATE TABLE IF NOT EXISTS lokasi (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT
);

CREATE TABLE IF NOT EXISTS hak_akses (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT,
    permissions TEXT NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS users (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT,
    hak_akses_id TEXT REFERENCES hak_akses(id),
    perusahaan_id TEXT REFERENCES perusahaan(id)
);

CREATE TABLE IF NOT EXISTS jenis (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT
);

CREATE TABLE IF NOT EXISTS supplier (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT
);

CREATE TABLE IF NOT EXISTS customer_type (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT NOT NULL,
    is_active INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS customer (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT,
    customer_type_id TEXT REFERENCES customer_type(id)
);

CREATE TABLE IF NOT EXISTS barang (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT,
    jenis TEXT,
    supplier TEXT,
    satuan TEXT,
    harga REAL,
    hpp REAL,
    harga_grosir REAL,
    diskon REAL,
    stok REAL,
    status INTEGER NOT NULL DEFAULT 1,
    lacak INTEGER NOT NULL DEFAULT 0,
    grosir INTEGER NOT NULL DEFAULT 0,
    tipe_produk TEXT,
    barcode TEXT,
    created_at TEXT,
    updated_at TEXT,
    updated_by TEXT
);

CREATE VIEW IF NOT EXISTS v_barang AS
    SELECT b.*, j.nama AS nama_jenis, s.nama AS nama_supplier
    FROM barang b
    LEFT JOIN jenis j ON j.kode = b.jenis
    LEFT JOIN supplier s ON s.kode = b.supplier;

CREATE TABLE IF NOT EXISTS barang_farmasi (
    kode_barang TEXT PRIMARY KEY,
    kategori_obat TEXT,
    bentuk_sediaan TEXT,
    indikasi TEXT,
    komposisi TEXT,
    dosis TEXT,
    aturan_pakai TEXT,
    no_reg_bpom TEXT,
    het REAL,
    kemasan TEXT
);

CREATE TABLE IF NOT EXISTS barang_harga_customer (
    id TEXT PRIMARY KEY,
    kode_barang TEXT NOT NULL,
    customer_type_id TEXT NOT NULL,
    harga REAL NOT NULL,
    date_created INTEGER NOT NULL,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    is_synced INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS stock (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL,
    lokasi TEXT NOT NULL,
    stok REAL NOT NULL DEFAULT 0,
    awal REAL NOT NULL DEFAULT 0,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    UNIQUE (kode, lokasi)
);

CREATE TABLE IF NOT EXISTS batch_stock (
    id TEXT PRIMARY KEY,
    kode_barang TEXT NOT NULL,
    no_batch TEXT NOT NULL,
    lokasi TEXT,
    tgl_expired TEXT,
    stok REAL NOT NULL DEFAULT 0,
    stok_awal INTEGER NOT NULL DEFAULT 0,
    harga_beli_satuan REAL NOT NULL DEFAULT 0,
    created_at INTEGER NOT NULL,
    is_deleted INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS barang_varian (
    id TEXT PRIMARY KEY,
    kode_barang TEXT NOT NULL,
    atribut1 TEXT NOT NULL,
    nilai1 TEXT NOT NULL,
    atribut2 TEXT,
    nilai2 TEXT,
    barcode TEXT,
    harga REAL,
    stok REAL NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS barang_unit (
    id TEXT PRIMARY KEY,
    kode_barang TEXT NOT NULL,
    barcode TEXT NOT NULL,
    nama_unit TEXT,
    qty INTEGER NOT NULL DEFAULT 1,
    hpp REAL,
    lokasi TEXT,
    status TEXT NOT NULL DEFAULT 'TERSEDIA',
    kode_produksi TEXT,
    tanggal_masuk TEXT,
    created_at INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS rekanan (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT
);

CREATE TABLE IF NOT EXISTS coa (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT
);

-- Ties an account key that Proses Jurnal posts (kode, e.g. PERSEDIAAN) to a CoA account.
CREATE TABLE IF NOT EXISTS connected_account (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT,
    coa_kode TEXT
);

-- A bill of materials: the product it makes, and its materials per one product.
CREATE TABLE IF NOT EXISTS bom (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT,
    kode_barang TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS bom_detail (
    id TEXT PRIMARY KEY,
    bom_id TEXT NOT NULL REFERENCES bom(id) ON DELETE CASCADE,
    kode_barang TEXT NOT NULL,
    qty REAL NOT NULL
);

CREATE TABLE IF NOT EXISTS stock_opname (
    id TEXT PRIMARY KEY,
    no_trx TEXT NOT NULL UNIQUE,
    tanggal TEXT NOT NULL,
    lokasi TEXT NOT NULL,
    is_deleted INTEGER NOT NULL DEFAULT 0
);

-- selisih = stok_fisik - stok_sistem; hpp is the item's hpp when the opname was saved.
CREATE TABLE IF NOT EXISTS stock_opname_detail (
    id TEXT PRIMARY KEY,
    opname_id TEXT NOT NULL REFERENCES stock_opname(id),
    kode_barang TEXT NOT NULL,
    stok_sistem REAL NOT NULL,
    stok_fisik REAL NOT NULL,
    selisih REAL NOT NULL,
    hpp REAL NOT NULL DEFAULT 0
);

-- A work order (SPK): the rekanan makes qty of the product from the materials in spk_bahan.
CREATE TABLE IF NOT EXISTS spk (
    id TEXT PRIMARY KEY,
    no_spk TEXT NOT NULL UNIQUE,
    tanggal TEXT NOT NULL,
    kode_barang TEXT NOT NULL,
    qty REAL NOT NULL,
    kode_rekanan TEXT
);

CREATE TABLE IF NOT EXISTS spk_bahan (
    id TEXT PRIMARY KEY,
    spk_id TEXT NOT NULL REFERENCES spk(id) ON DELETE CASCADE,
    kode_barang TEXT NOT NULL,
    qty REAL NOT NULL
);

-- Journal entries that Proses Jurnal posts; tanggal is yyyy-MM-dd.
CREATE TABLE IF NOT EXISTS jurnal (
    id TEXT PRIMARY KEY,
    tanggal TEXT NOT NULL,
    coa_kode TEXT NOT NULL,
    keterangan TEXT,
    debit REAL NOT NULL DEFAULT 0,
    kredit REAL NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS edc (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT
);

CREATE TABLE IF NOT EXISTS biaya (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT
);

CREATE TABLE IF NOT EXISTS transfer_stock (
    id TEXT PRIMARY KEY,
    no_trx TEXT NOT NULL UNIQUE,
    tanggal TEXT NOT NULL,
    dari_lokasi TEXT NOT NULL,
    ke_lokasi TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS transfer_stock_detail (
    id TEXT PRIMARY KEY,
    transfer_id TEXT NOT NULL REFERENCES transfer_stock(id),
    kode_barang TEXT NOT NULL,
    qty REAL NOT NULL
);

-- A purchase: its head and its lines; each line's qty went into the stock of its lokasi.
CREATE TABLE IF NOT EXISTS beli (
    id TEXT PRIMARY KEY,
    no_trx TEXT NOT NULL UNIQUE,
    tanggal TEXT NOT NULL,
    kd_supp TEXT,
    no_sj TEXT,
    lokasi TEXT
);

CREATE TABLE IF NOT EXISTS beli_detail (
    id TEXT PRIMARY KEY,
    no_trx TEXT NOT NULL REFERENCES beli(no_trx),
    no_urut INTEGER NOT NULL,
    kode_barang TEXT NOT NULL,
    hpp REAL NOT NULL DEFAULT 0,
    qty REAL NOT NULL,
    satuan TEXT,
    sub_total REAL NOT NULL DEFAULT 0,
    sub_discount REAL NOT NULL DEFAULT 0,
    lokasi TEXT
);

-- Seed rows: one company, the two locations the item form names, a role with every
-- permission key the master-data grid checks, and one user with that role.
INSERT OR IGNORE INTO perusahaan (id, kode, nama, tipe_usaha) VALUES ('P1', 'P1', 'Toko Keiko', 'RETAIL');
INSERT OR IGNORE INTO lokasi (id, kode, nama) VALUES ('L1', 'TK', 'Toko');
INSERT OR IGNORE INTO lokasi (id, kode, nama) VALUES ('L2', 'GD', 'Gudang');
INSERT OR IGNORE INTO hak_akses (id, kode, nama, permissions) VALUES ('HA1', 'ADMIN', 'Administrator',
    'Barang,Jenis,BOM,Customer,Supplier,Rekanan,Perusahaan,Lokasi,Users,Akses,EDC,Biaya,CoA,ConnectedAccount');
INSERT OR IGNORE INTO users (id, kode, nama, hak_akses_id, perusahaan_id) VALUES ('U1', 'ADM', 'Admin', 'HA1', 'P1');
