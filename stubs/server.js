/*
 * Stub server: a stand-in for the chat service, the settings endpoint, the upload bucket, GIF search and the
 * helpdesk, for runs and tests; not the real service.
 *
 * Start: `node stubs/server.js [port]` (port 0 or absent = a free port). It listens on 127.0.0.1 only and prints
 * one line `PORT <n>` once listening. Sessions live in memory only; the websites, GIFs and help articles come from
 * the small files in stubs/data/. A run or a test plays the operator through the HTTP routes under /operator/.
 */
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const DATA = path.join(__dirname, 'data');
const readJson = (name) => JSON.parse(fs.readFileSync(path.join(DATA, name), 'utf8'));
const WEBSITES = readJson('websites.json');
const GIFS = readJson('gifs.json');
const ARTICLES = readJson('articles.json');

const UPLOAD_LIMIT = 10 * 1024 * 1024;
const UPLOAD_QUOTA = 5;
const WEBSITE_ID = /^[a-z0-9-]+$/;
const EMAIL = /^[^\s@]+@[^\s@]+\.[^\s@]+$/;
const MESSAGE_TYPES = ['text', 'file', 'animation', 'audio', 'field'];
const STATUS_TYPES = ['online', 'away', 'dead'];
const USER_KEYS = ['email', 'phone', 'nickname', 'avatar', 'company'];

let base = '';                // http://127.0.0.1:<port>, set once listening
const sessions = new Map();   // session id -> recorded session
const tokens = new Map();     // "<website> <token>" -> session id (the token's last session)
const uploads = new Map();    // upload token -> {id, name, type, size, resource, stored}
const files = new Map();      // upload token -> stored bytes
let lastFingerprint = 0;

// region Websites, GIFs and articles

/** The website's configuration: its own entry laid over the default one. */
const website = (id) => Object.assign({}, WEBSITES.default, WEBSITES[id] || {});

const operators = (id) => website(id).operators.map((u) => ({
  user_id: u.user_id, nickname: u.nickname, avatar: `${base}/avatars/${encodeURIComponent(u.user_id)}.png`,
}));

function settings(id) {
  const w = website(id);
  return {
    website: id,
    socket_url: `${base}/socket.io/${id}`,
    color: w.color || null,
    operators: operators(id),
    options: { contact_types: w.contact_types || [], force_identify: !!w.force_identify, dead_banner: !!w.dead_banner },
    contact: w.contact || {},
    channels: { helpdesk: w.helpdesk ? `${base}/helpdesk/${id}` : null, email: w.email || null, phone: w.phone || null },
  };
}

function searchGifs(query) {
  const q = String(query || '').trim().toLowerCase();
  return GIFS.filter((g) => !q || g.name.includes(q) || g.tags.some((t) => t.includes(q)))
    .map((g) => ({ url: `${base}/gifs/${g.name}.gif`, type: 'image/gif' }));
}

/** Articles where every word of the query appears (title, tags or body), best first; all for an empty query. */
function searchArticles(query) {
  const words = String(query || '').toLowerCase().split(/\s+/).filter(Boolean);
  const scored = ARTICLES.map((a) => {
    const title = a.title.toLowerCase(), tags = a.tags.join(' ').toLowerCase(), body = a.body.toLowerCase();
    let score = 0;
    for (const w of words) {
      const s = (title.includes(w) ? 3 : 0) + (tags.includes(w) ? 2 : 0) + (body.includes(w) ? 1 : 0);
      if (s === 0) return null;
      score += s;
    }
    return { article: a, score };
  }).filter(Boolean);
  return scored.sort((x, y) => y.score - x.score).map((s) => s.article);
}

const articleRef = (a) => ({ title: a.title, locale: a.locale, slug: a.slug });

const escapeHtml = (s) => String(s).replace(/[&<>"']/g, (c) => `&#${c.charCodeAt(0)};`);

function page(title, inner) {
  return `<!DOCTYPE html>\n<html><head><meta charset="utf-8"><title>${escapeHtml(title)}</title></head>`
    + `<body><h1>${escapeHtml(title)}</h1>${inner}</body></html>\n`;
}

// endregion

// region Sessions

function newSession(site, token) {
  const s = {
    session_id: 'session_' + crypto.randomBytes(8).toString('hex'), website: site, token, created: Date.now(),
    status: { type: website(site).online === false ? 'away' : 'online', date: Date.now() },
    email_invalid: false, warn_reply_set: null, blocked: false, closed: false, typing: false,
    messages: [], data: {}, segments: [], events: [], user: {}, composing: null, read: [], fields: {},
    heartbeats: 0, uploads: [],
  };
  sessions.set(s.session_id, s);
  if (token) tokens.set(`${site} ${token}`, s.session_id);
  return s;
}

/** The session as the client decodes it (ConnectionEvent). */
function connectionEvent(s) {
  const warn = s.warn_reply_set !== null ? s.warn_reply_set
    : !s.user.email && !s.user.phone && s.messages.some((m) => m.from === 'user');
  return {
    session_id: s.session_id, status: s.status, email_invalid: s.email_invalid, warn_reply: warn,
    blocked: s.blocked, closed: s.closed, typing: s.typing,
    settings: { allow_compose_preview: true, allow_file_upload: true },
  };
}

const flags = (s) => JSON.stringify(connectionEvent(s));
const emitJoined = (s) => io.to(s.session_id).emit('session:joined', connectionEvent(s));
/** Re-emits session:joined when the flags differ from `before` (a flags() snapshot). */
const refresh = (s, before) => { if (flags(s) !== before) emitJoined(s); };

/** Clears the session, tells its sockets to purge it and forgets it. */
function dropSession(s) {
  s.messages = [];
  io.to(s.session_id).emit('session:request:purge');
  io.in(s.session_id).socketsLeave(s.session_id);
  sessions.delete(s.session_id);
  if (s.token && tokens.get(`${s.website} ${s.token}`) === s.session_id) tokens.delete(`${s.website} ${s.token}`);
}

/** A fingerprint no message of the session has yet, made from the clock. */
function newFingerprint(s) {
  let fp = Math.max(Date.now() * 1000, lastFingerprint + 1);
  while (s.messages.some((m) => m.fingerprint === fp)) fp++;
  return (lastFingerprint = fp);
}

function state(s) {
  const room = io.sockets.adapter.rooms.get(s.session_id);
  return { ...s, ...connectionEvent(s), sockets: room ? room.size : 0 };
}

// endregion

// region socket.io

function onConnection(socket) {
  const q = socket.handshake.query.website;
  const site = typeof q === 'string' && WEBSITE_ID.test(q) ? q : 'default';
  const current = () => sessions.get(socket.data.sessionId);
  const on = (name, fn) => socket.on(name, (p) => fn(p && typeof p === 'object' ? p : {}));
  const onSession = (name, fn) => on(name, (p) => { const s = current(); if (s) fn(s, p); });

  on('session:create', ({ token }) => {
    const known = token ? sessions.get(tokens.get(`${site} ${token}`)) : null;
    const s = known || newSession(site, token ? String(token) : null);
    socket.emit('session:created', { session_id: s.session_id });
  });

  on('session:join', ({ session_id }) => {
    const s = sessions.get(session_id);
    if (!s) return socket.emit('session:error', { error: 'invalid_session' });
    if (socket.data.sessionId) socket.leave(socket.data.sessionId);
    socket.data.sessionId = s.session_id;
    socket.join(s.session_id);
    socket.emit('session:joined', connectionEvent(s));
    socket.emit('website:users:available', website(s.website).online !== false);
  });

  onSession('session:heartbeat', (s) => { s.heartbeats++; });

  onSession('message:send', (s, m) => {
    if (typeof m.fingerprint !== 'number' || typeof m.type !== 'string') return;
    const before = flags(s);
    let stored = s.messages.find((x) => x.fingerprint === m.fingerprint);
    if (!stored) {
      stored = { ...m, from: 'user', timestamp: m.timestamp || Date.now(), read: false };
      s.messages.push(stored);
    }
    io.to(s.session_id).emit('message:sent', { message: stored });
    refresh(s, before);
  });

  onSession('message:compose:send', (s, { type, excerpt }) => {
    s.composing = { type: type === 'start' ? 'start' : 'stop', excerpt: excerpt || '', date: Date.now() };
  });

  onSession('message:read:send', (s, { fingerprints }) => {
    for (const fp of Array.isArray(fingerprints) ? fingerprints : []) {
      const m = s.messages.find((x) => x.fingerprint === fp && x.from === 'operator');
      if (m) m.read = true;
      if (m && !s.read.includes(fp)) s.read.push(fp);
    }
  });

  onSession('message:field:submit', (s, { fingerprint, id, value }) => {
    s.fields[fingerprint] = { id, value };
    const m = s.messages.find((x) => x.fingerprint === fingerprint);
    if (m && m.content && typeof m.content === 'object') m.content.value = value;
  });

  onSession('session:set_data', (s, { data }) => {
    if (data && typeof data === 'object') Object.assign(s.data, data);
  });

  onSession('session:set_segments', (s, { segments, overwrite }) => {
    const list = (Array.isArray(segments) ? segments : []).map(String);
    s.segments = overwrite ? list : [...new Set([...s.segments, ...list])];
  });

  onSession('session:push_events', (s, { events }) => {
    if (Array.isArray(events)) s.events.push(...events);
  });

  onSession('session:set_user', (s, p) => {
    const before = flags(s);
    for (const key of USER_KEYS) if (key in p) s.user[key] = p[key];
    if ('email' in p) s.email_invalid = !EMAIL.test(String(p.email || ''));
    refresh(s, before);
  });

  onSession('session:reset', (s) => dropSession(s));

  on('bucket:url:upload:generate', ({ id, name, type, size }) => {
    const s = current();
    const reply = { id, resource: null, signed: null, limit: UPLOAD_LIMIT, allowed: false };
    if (s && s.uploads.length < UPLOAD_QUOTA) {
      const token = crypto.randomBytes(12).toString('hex');
      const fileName = path.basename(String(name || 'file')) || 'file';
      const entry = {
        id, name: fileName, type: String(type || 'application/octet-stream'), size, token,
        resource: `${base}/files/${token}/${encodeURIComponent(fileName)}`, stored: false,
      };
      uploads.set(token, entry);
      s.uploads.push(entry);
      Object.assign(reply, { resource: entry.resource, signed: `${base}/upload/${token}`, allowed: true });
    }
    socket.emit('bucket:url:upload:generated', reply);
  });

  on('media:animation:list', ({ query }) => {
    socket.emit('media:animation:listed', { query: query || '', results: searchGifs(query) });
  });

  on('helpdesk:article:search', ({ query }) => {
    const found = searchArticles(query);
    socket.emit('helpdesk:article:searched', { query: query || '', results: found.map(articleRef) });
    if (String(query || '').trim() && found.length) socket.emit('helpdesk:article:suggested', articleRef(found[0]));
  });
}

// endregion

// region HTTP

function send(res, code, body, type) {
  const data = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  res.writeHead(code, { 'Content-Type': type || 'application/json; charset=utf-8', 'Content-Length': data.length });
  res.end(data);
}

/** Reads the whole body; past `max` bytes the rest is read and dropped, and `tooLarge` is set. */
function readBody(req, max) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let length = 0;
    req.on('data', (c) => { length += c.length; if (length <= max) chunks.push(c); });
    req.on('end', () => resolve({ data: Buffer.concat(chunks), tooLarge: length > max }));
    req.on('error', reject);
  });
}

async function readJsonBody(req) {
  const { data } = await readBody(req, 1024 * 1024);
  if (!data.length) return {};
  const body = JSON.parse(data.toString('utf8'));
  if (!body || typeof body !== 'object' || Array.isArray(body)) throw new SyntaxError('not an object');
  return body;
}

/** Operator routes on one session: [method, path after /operator/sessions/<id>, handler(s, req, match)]. */
const operatorRoutes = [
  ['GET', /^$/, (s) => state(s)],
  ['POST', /^\/messages$/, async (s, req) => {
    const { type, content, preview } = await readJsonBody(req);
    if (!MESSAGE_TYPES.includes(type) || content === undefined || (type === 'text') !== (typeof content === 'string')) {
      return [400, { error: 'invalid_message' }];
    }
    const message = {
      fingerprint: newFingerprint(s), type, from: 'operator', content, timestamp: Date.now(),
      user: operators(s.website)[0] || null, read: false, preview: preview || null,
    };
    s.messages.push(message);
    io.to(s.session_id).emit('message:received', { message });
    return message;
  }],
  ['POST', /^\/messages\/(-?\d+)$/, async (s, req, [, fp]) => {
    const m = s.messages.find((x) => x.fingerprint === Number(fp));
    if (!m) return [404, { error: 'unknown_message' }];
    const body = await readJsonBody(req);
    if (body.content !== undefined) m.content = body.content;
    if (body.preview !== undefined) m.preview = body.preview;
    io.to(s.session_id).emit('message:updated', { message: m });
    return m;
  }],
  ['DELETE', /^\/messages\/(-?\d+)$/, (s, req, [, fp]) => {
    const index = s.messages.findIndex((x) => x.fingerprint === Number(fp));
    if (index < 0) return [404, { error: 'unknown_message' }];
    const [m] = s.messages.splice(index, 1);
    io.to(s.session_id).emit('message:removed', { fingerprint: m.fingerprint });
    return { fingerprint: m.fingerprint };
  }],
  ['POST', /^\/typing$/, async (s, req) => {
    const { typing, excerpt } = await readJsonBody(req);
    s.typing = !!typing;
    const event = { type: s.typing ? 'start' : 'stop', excerpt: excerpt || '', user: operators(s.website)[0] || null };
    io.to(s.session_id).emit('message:compose:received', event);
    return event;
  }],
  ['POST', /^\/read$/, (s) => {
    const unread = s.messages.filter((m) => m.from === 'user' && !m.read);
    unread.forEach((m) => { m.read = true; });
    const event = { fingerprints: unread.map((m) => m.fingerprint) };
    io.to(s.session_id).emit('message:acknowledge:read:send', event);
    return event;
  }],
  ['POST', /^\/purge$/, (s) => { dropSession(s); return { session_id: s.session_id, purged: true }; }],
  ['POST', /^\/state$/, async (s, req) => {
    const body = await readJsonBody(req);
    if (body.status !== undefined) {
      if (!body.status || !STATUS_TYPES.includes(body.status.type)) return [400, { error: 'invalid_status' }];
      s.status = { type: body.status.type, date: typeof body.status.date === 'number' ? body.status.date : Date.now() };
    }
    for (const key of ['email_invalid', 'blocked', 'closed']) if (key in body) s[key] = !!body[key];
    if ('warn_reply' in body) s.warn_reply_set = body.warn_reply === null ? null : !!body.warn_reply;
    emitJoined(s);
    return connectionEvent(s);
  }],
  ['POST', /^\/disconnect$/, (s) => {
    const count = state(s).sockets;
    io.in(s.session_id).disconnectSockets(true);
    return { disconnected: count };
  }],
];

async function handle(req, res) {
  const { pathname } = new URL(req.url, base);
  const method = req.method;
  let m;
  if ((m = /^\/settings\/([^/]+)$/.exec(pathname)) && method === 'GET') {
    return WEBSITE_ID.test(m[1]) ? send(res, 200, settings(m[1])) : send(res, 404, { error: 'invalid_website' });
  }
  if ((m = /^\/upload\/([0-9a-f]+)$/.exec(pathname)) && method === 'PUT') {
    const entry = uploads.get(m[1]);
    const { data, tooLarge } = await readBody(req, UPLOAD_LIMIT);
    if (!entry || entry.stored) return send(res, 404, { error: 'unknown_upload' });
    if (tooLarge) return send(res, 413, { error: 'too_large', limit: UPLOAD_LIMIT });
    files.set(m[1], data);
    Object.assign(entry, { stored: true, size: data.length });
    return send(res, 200, { resource: entry.resource });
  }
  if ((m = /^\/files\/([0-9a-f]+)\/([^/]+)$/.exec(pathname)) && method === 'GET') {
    const entry = uploads.get(m[1]);
    if (!entry || !entry.stored || decodeURIComponent(m[2]) !== entry.name) return send(res, 404, { error: 'unknown_file' });
    return send(res, 200, files.get(m[1]), entry.type);
  }
  if ((m = /^\/gifs\/([a-z0-9-]+)\.gif$/.exec(pathname)) && method === 'GET') {
    if (!GIFS.some((g) => g.name === m[1])) return send(res, 404, { error: 'unknown_gif' });
    return send(res, 200, fs.readFileSync(path.join(DATA, 'gifs', `${m[1]}.gif`)), 'image/gif');
  }
  if ((m = /^\/avatars\/([^/]+)\.png$/.exec(pathname)) && method === 'GET') {
    const id = decodeURIComponent(m[1]);
    const known = Object.values(WEBSITES).some((w) => (w.operators || []).some((u) => u.user_id === id));
    return known ? send(res, 200, fs.readFileSync(path.join(DATA, 'avatar.png')), 'image/png')
      : send(res, 404, { error: 'unknown_user' });
  }
  if ((m = /^\/helpdesk\/([a-z0-9-]+)\/?$/.exec(pathname)) && method === 'GET') {
    const list = ARTICLES.map((a) => `<li><a href="/helpdesk/${m[1]}/${a.locale}/article/${a.slug}">`
      + `${escapeHtml(a.title)}</a></li>`).join('');
    return send(res, 200, page('Helpdesk', `<ul>${list}</ul>`), 'text/html; charset=utf-8');
  }
  if ((m = /^\/helpdesk\/([a-z0-9-]+)\/([^/]+)\/article\/([^/]+)$/.exec(pathname)) && method === 'GET') {
    const a = ARTICLES.find((x) => x.locale === m[2] && x.slug === m[3]);
    if (!a) return send(res, 404, page('Not found', '<p>No such article.</p>'), 'text/html; charset=utf-8');
    const body = a.body.split(/\n{2,}/).map((p) => `<p>${escapeHtml(p)}</p>`).join('');
    return send(res, 200, page(a.title, body), 'text/html; charset=utf-8');
  }
  if (pathname === '/operator/sessions' && method === 'GET') {
    return send(res, 200, [...sessions.values()].map((s) => ({ session_id: s.session_id, website: s.website, token: s.token })));
  }
  if ((m = /^\/operator\/sessions\/([^/]+)(\/.*)?$/.exec(pathname))) {
    const s = sessions.get(m[1]);
    const rest = m[2] || '';
    const route = operatorRoutes.find(([verb, re]) => verb === method && re.test(rest));
    if (!route) return send(res, 404, { error: 'unknown_route' });
    if (!s) return send(res, 404, { error: 'unknown_session' });
    const result = await route[2](s, req, route[1].exec(rest));
    return Array.isArray(result) ? send(res, result[0], result[1]) : send(res, 200, result);
  }
  send(res, 404, { error: 'not_found' });
}

const server = http.createServer((req, res) => {
  handle(req, res).catch((e) => {
    if (!res.headersSent) send(res, e instanceof SyntaxError || e instanceof URIError ? 400 : 500, { error: e.message });
  });
});

const io = new Server(server, { serveClient: false });
io.on('connection', onConnection);

// The settings hand out /socket.io/<website> as the socket path: the website travels in the path and is turned
// into a `website` handshake query before socket.io sees the request.
const rewriteSocketPath = (req) => {
  const m = /^\/socket\.io\/([a-z0-9-]+)\/?(\?.*)?$/.exec(req.url);
  if (m) req.url = `/socket.io/${m[2] ? m[2] + '&' : '?'}website=${m[1]}`;
};
server.prependListener('request', rewriteSocketPath);
server.prependListener('upgrade', rewriteSocketPath);

server.listen(Number(process.argv[2]) || 0, '127.0.0.1', () => {
  base = `http://127.0.0.1:${server.address().port}`;
  process.stdout.write(`PORT ${server.address().port}\n`);
});

// endregion
