// Stand-in for the app's hosted Parse backend: npm parse-server on the local PostgreSQL (`node index.js`), and the seed loader (`node index.js seed`).
const { ParseServer } = require('parse-server');
const pgp = require('pg-promise')();

const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = `http://127.0.0.1:${port}/parse`;
const appId = 'propertyforce';
const masterKey = process.env.PARSE_MASTER_KEY;
const databaseURI = process.env.PARSE_DATABASE_URI || 'postgres://postgres@127.0.0.1:55432/propertyforce';

/** Keeps Parse files in a table of the same database. */
class DatabaseFilesAdapter {
  constructor(uri) {
    this.db = pgp(uri);
    this.ready = this.db.none('CREATE TABLE IF NOT EXISTS "_StubFiles" (name text PRIMARY KEY, type text, data bytea NOT NULL)');
  }
  async createFile(name, data, contentType) {
    await this.ready;
    await this.db.none('INSERT INTO "_StubFiles" (name, type, data) VALUES ($1, $2, $3) ON CONFLICT (name) DO UPDATE SET type = $2, data = $3',
      [name, contentType || null, Buffer.from(data)]);
  }
  async deleteFile(name) {
    await this.ready;
    await this.db.none('DELETE FROM "_StubFiles" WHERE name = $1', [name]);
  }
  async getFileData(name) {
    await this.ready;
    const row = await this.db.oneOrNone('SELECT data FROM "_StubFiles" WHERE name = $1', [name]);
    if (!row) throw new Error(`File ${name} not found`);
    return row.data;
  }
  getFileLocation(config, name) {
    return `${config.mount}/files/${config.applicationId}/${encodeURIComponent(name)}`;
  }
}

async function start() {
  if (!masterKey) throw new Error('PARSE_MASTER_KEY is not set');
  await ParseServer.startApp({
    appId,
    masterKey,
    databaseURI,
    serverURL,
    mountPath: '/parse',
    port,
    host: '127.0.0.1',
    allowClientClassCreation: true,
    filesAdapter: new DatabaseFilesAdapter(databaseURI),
    fileUpload: { enableForPublic: true },
  });
}

/** Creates or updates the State and County rows of seed.json, matched by abbreviation and by name within the state. */
async function seed() {
  const seedData = require('./seed.json');
  const headers = { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' };
  const call = async (method, path, body) => {
    const res = await fetch(serverURL + path, { method, headers, body: body && JSON.stringify(body) });
    const json = await res.json();
    if (!res.ok) throw new Error(`${method} ${path}: ${JSON.stringify(json)}`);
    return json;
  };
  const upsert = async (className, where, fields) => {
    const found = await call('GET', `/classes/${className}?limit=1&where=${encodeURIComponent(JSON.stringify(where))}`);
    if (found.results.length) {
      await call('PUT', `/classes/${className}/${found.results[0].objectId}`, fields);
      return found.results[0].objectId;
    }
    return (await call('POST', `/classes/${className}`, { ...fields, ACL: { '*': { read: true } } })).objectId;
  };
  let counties = 0;
  for (const { counties: list, ...state } of seedData.states) {
    const stateId = await upsert('State', { abbreviation: state.abbreviation }, state);
    const pointer = { __type: 'Pointer', className: 'State', objectId: stateId };
    for (const county of list) {
      await upsert('County', { name: county.name, state: pointer }, { ...county, state: pointer });
      counties++;
    }
  }
  console.log(`seeded ${seedData.states.length} states, ${counties} counties`);
}

(process.argv[2] === 'seed' ? seed() : start()).catch((e) => {
  console.error(e);
  process.exit(1);
});
