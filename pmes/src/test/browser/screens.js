// Browser check of the web application's screens, one check per screen job, in headless
// Chromium through playwright-core, against a running service (README start command) and its
// database. The sign-up captcha is read as a person reads it: from its image, here with tesseract.
// Needs: node, playwright-core, /usr/bin/chromium, tesseract, sqlite3.
// Run: node screens.js  (env PMES_URL, PMES_DB, PMES_FTP_ROOT, PMES_GCUBE_ROOT, PMES_ADMIN_PWD override the defaults below)
const { chromium } = require('playwright-core');
const { execFileSync } = require('child_process');
const fs = require('fs');
const os = require('os');
const path = require('path');

const BASE = process.env.PMES_URL || 'http://127.0.0.1:8080/pmes';
const DB = process.env.PMES_DB || '/var/tmp/pmes/pmes.db';
const FTP_ROOT = process.env.PMES_FTP_ROOT || '/srv/pmes/ftp';
const FTP = 'ftp://127.0.0.1:2121';
const GCUBE_ROOT = process.env.PMES_GCUBE_ROOT || '/srv/pmes/gcube'; // the gcubestorage stand-in's folder
const ADMIN = 'admin', ADMIN_PWD = process.env.PMES_ADMIN_PWD || 'admin-pw'; // signed up by the first run
const RUN = Date.now().toString(36);
const GCUBE = 'gcubestorage://' + RUN; // its paths are GCUBE_ROOT/RUN/...
const USER = 'u' + RUN;
let userPwd = 'pw-' + RUN;
const TMP = fs.mkdtempSync(path.join(os.tmpdir(), 'pmes-screens-'));

const sql = (q, ...args) => execFileSync('sqlite3', ['-cmd', '.timeout 10000', DB, q.replace(/\?/g, () => "'" + String(args.shift()).replace(/'/g, "''") + "'")]).toString().trim();
const assert = (cond, what) => { if (!cond) throw new Error(what); };

let page;
const idle = async () => { await page.waitForTimeout(200); await page.waitForFunction(() => window.zAu && !zAu.processing()); };
const input = (ph, i = 0) => page.locator(`input[placeholder="${ph}"]`).nth(i);
const fill = async (ph, v, i = 0) => { await input(ph, i).fill(v); await input(ph, i).blur(); await idle(); };
const dialog = () => page.locator('.z-window-modal:not(.z-messagebox-window)').last();
const press = async (label, scope = page) => { await scope.locator(`button:text-is("${label}")`).first().click(); await idle(); };
const tab = async (label, scope = page) => { await scope.locator(`.z-tab:has-text("${label}")`).first().click(); await idle(); };
const pick = async (combobox, item) => {
	await combobox.locator('.z-combobox-button').click();
	await page.locator(`.z-combobox-popup.z-combobox-open .z-comboitem:has-text("${item}")`).first().click();
	await idle();
};
const choose = (ph, item, scope = page) => pick(scope.locator(`.z-combobox:has(input[placeholder="${ph}"])`).first(), item);
const check = async (scope, label, on) => {
	const box = scope.locator(`.z-checkbox:has-text("${label}") input`).first();
	if ((await box.isChecked()) !== on) { await box.click(); await idle(); }
};
// the text of the message box or alert now shown, which is then closed; '' when there is none
const message = async () => {
	const box = page.locator('.z-messagebox-window');
	if (!(await box.count())) return '';
	const text = await box.last().innerText();
	await box.last().locator('.z-button').first().click();
	await idle();
	return text;
};
// the shown row holding a label of this very text
const row = (text) => page.locator(`.z-row:visible:has(.z-label:text-is("${text}"))`).first();
// the text of the job's row in the jobs list, refreshed every ms milliseconds (tries times at most) until it matches
const jobRowUntil = async (id, pattern, tries, ms) => {
	for (let i = 0; i < tries && !pattern.test(await row(id).innerText()); i++) { await page.waitForTimeout(ms); await press('Refresh'); }
	return row(id).innerText();
};

async function readCaptcha() {
	const data = await page.evaluate(() => {
		const img = document.querySelector('img.z-captcha'), k = 4, c = document.createElement('canvas');
		c.width = img.naturalWidth * k; c.height = img.naturalHeight * k;
		const g = c.getContext('2d');
		g.drawImage(img, 0, 0, c.width, c.height);
		const d = g.getImageData(0, 0, c.width, c.height);
		for (let i = 0; i < d.data.length; i += 4) {
			d.data[i] = d.data[i + 1] = d.data[i + 2] = (d.data[i] + d.data[i + 1] + d.data[i + 2]) / 3 < 180 ? 0 : 255;
		}
		g.putImageData(d, 0, 0);
		return c.toDataURL('image/png').split(',')[1];
	});
	const file = path.join(TMP, 'captcha.png');
	fs.writeFileSync(file, Buffer.from(data, 'base64'));
	return execFileSync('tesseract', [file, '-', '--psm', '7', '-c',
		'tessedit_char_whitelist=ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz'], { stdio: ['ignore', 'pipe', 'ignore'] })
		.toString().replace(/\s/g, '');
}

// Signs up through the captcha; returns the message shown once the captcha is solved ('' if none).
async function signUp(user, pwd) {
	await page.goto(BASE + '/signup.zul');
	await fill('New username', user);
	await fill('New password', pwd);
	await fill('Retype password', pwd);
	for (let i = 0; i < 25; i++) {
		await fill('Captcha', await readCaptcha());
		await press('Sign up');
		const msg = await message();
		if (!msg.includes("Captcha don't match")) return msg;
		await page.click('img.z-captcha');
		await idle();
	}
	throw new Error('captcha never read');
}

async function signIn(user, pwd) {
	await page.goto(BASE + '/login.zul');
	await fill('Username', user);
	await fill('Password', pwd);
	await press('Sign in');
	await page.waitForTimeout(500);
}

// the main page of the signed-in user, signing in when needed
async function asUser(user = USER, pwd = userPwd) {
	await page.goto(BASE + '/index.zul');
	await page.waitForTimeout(500);
	if (page.url().includes('login.zul') || !new RegExp('Signed in as\\s*' + user + '\\b').test(await page.innerText('body'))) {
		await signIn(user, pwd);
	}
	assert(page.url().includes('index.zul'), user + ' signed in');
}

async function defineApplication(name, compss) {
	await tab('Applications');
	await press('New application');
	const d = dialog();
	await fill('Application name', name);
	await fill('Description', 'two arguments');
	await choose('Image', 'debianbase', d);
	await fill('Executable', '/bin/echo');
	await check(d, 'COMPSs application', compss);
	await fill('Cores', '1');
	await fill('Memory', '1');
	await fill('Disk', '1');
	await fill('Wall clock', '5');
	await fill('Min VMs', '1');
	await fill('Max VMs', '1');
	await press('Add argument', d);
	await press('Add argument', d);
	await fill('Argument name', 'first', 0);
	await fill('Default value', 'hello', 0);
	await fill('Argument name', 'second', 1);
	await fill('Default value', 'world', 1);
	await press('Save', d);
}

// Gives the storage credentials that the submission form asks for this storage.
async function giveCredentials(storage) {
	const cred = dialog();
	assert((await cred.innerText()).includes(storage), 'credentials asked for ' + storage);
	await fill('Storage user', 'pmes');
	await fill('Storage password', 'pmes');
	await press('OK', cred);
}

// Submits a job of the application with a stage-in from FTP, a stage-out to the storage out and a logs target;
// returns its id. Credentials are asked once a session for each storage.
async function submitJob(app, compss, out) {
	await tab('Jobs');
	await press(compss ? 'New COMPSs job' : 'New job');
	const d = dialog();
	await choose('Select an application', app, d);
	await message(); // none expected: the application is on the image
	await tab('Data', d);
	await press('Add stage-in', d);
	await fill('Path on the storage', '/in-' + RUN + '.txt');
	await fill('File name or path on the VM', 'in.txt');
	await press('Add', dialog());
	if (!compss) await giveCredentials(FTP);
	await press('Add stage-out', d);
	await pick(dialog().locator('.z-combobox').first(), out);
	await fill('File name or path on the VM', 'in.txt');
	await fill('Path on the storage', '/out-' + RUN + (compss ? '-c' : '-s') + '.txt');
	await press('Add', dialog());
	if (out === GCUBE) await giveCredentials(GCUBE);
	assert(!(await page.locator('input[placeholder="Storage user"]').count()), 'credentials asked only once');
	await choose('Logs storage', FTP, d);
	await fill('Logs folder, e.g. /logs/', '/logs-' + RUN + '/');
	await press('Submit', d);
	const msg = await message();
	const id = (msg.match(/Job (\S+) has been created/) || [])[1];
	assert(id, 'job created: ' + msg);
	return id;
}

const checks = [
	['sign up through the captcha, a second sign-up of the name refused', async () => {
		const adminMsg = await signUp(ADMIN, ADMIN_PWD);
		assert(adminMsg === '' || adminMsg.includes('already exists'), 'admin sign-up: ' + adminMsg);
		assert((await signUp(USER, userPwd)) === '', 'user signed up');
		assert(sql('select count(*) from users where username = ?', USER) === '1', 'user in the database');
		assert((await signUp(USER, 'other')).includes(`Username ${USER} already exists!`), 'second sign-up refused');
	}],
	['admin and the new user sign in, a wrong password is refused, sign out', async () => {
		await signIn(USER, 'wrong');
		assert((await page.innerText('body')).includes('Wrong username or password.'), 'wrong password refused');
		await signIn(ADMIN, ADMIN_PWD);
		assert(/Signed in as\s*admin\s*\(admin\)/.test(await page.innerText('body')), 'admin signed in');
		await press('Sign out');
		await page.waitForURL(/login\.zul/);
		await page.goto(BASE + '/index.zul');
		await page.waitForURL(/login\.zul/);
		await signIn(USER, userPwd);
		assert((await page.innerText('body')).includes('Signed in as\n' + USER) || page.url().includes('index.zul'), 'user signed in');
	}],
	['storage endpoints added and removed', async () => {
		await asUser();
		await tab('Storage');
		for (const e of [FTP, 'http://127.0.0.1:8091']) { await fill('Endpoint, e.g. ftp://127.0.0.1:2121', e); await press('Add storage'); }
		assert(sql('select count(*) from storage where username = ?', USER) === '2', 'two endpoints stored');
		await row('http://127.0.0.1:8091').locator('button:text-is("Remove")').click();
		await idle();
		assert(!(await row('http://127.0.0.1:8091').count()), 'endpoint gone from the list');
		assert(sql('select url from storage where username = ?', USER) === FTP, 'one endpoint left stored');
	}],
	['context variables added and removed, password changed and refused with a wrong old one', async () => {
		await asUser();
		await tab('Settings');
		await fill('Key', 'k' + RUN); await fill('Value', 'v1'); await press('Add variable');
		assert(sql('select v from context_vars where username = ? and k = ?', USER, 'k' + RUN) === 'v1', 'variable stored');
		await row('k' + RUN).locator('button:text-is("Remove")').click();
		await idle();
		assert(sql('select count(*) from context_vars where username = ?', USER) === '0', 'variable removed');
		await fill('Old password', 'wrong'); await fill('New password', 'new-pw'); await fill('Retype new password', 'new-pw');
		await press('Change password');
		assert((await message()).includes('Old password is incorrect.'), 'wrong old password refused');
		await fill('Old password', userPwd); await fill('New password', 'new-pw'); await fill('Retype new password', 'new-pw');
		await press('Change password');
		assert((await message()).includes('Password has been updated successfully.'), 'password changed');
		await press('Sign out');
		userPwd = 'new-pw';
		await signIn(USER, userPwd);
		assert(page.url().includes('index.zul'), 'signed in with the new password');
	}],
	['application defined with two arguments, edited, removed; an empty name refused', async () => {
		await asUser();
		await tab('Applications');
		await press('New application');
		await press('Save', dialog());
		assert((await message()).includes('An application name must be provided.'), 'empty name refused');
		await press('Cancel', dialog());
		await defineApplication('app' + RUN, false);
		assert(sql('select count(*) from arguments where username = ? and application = ?', USER, 'app' + RUN) === '2', 'two arguments stored');
		await row('app' + RUN).locator('button:text-is("Edit")').click();
		await idle();
		await fill('Description', 'edited');
		await press('Save', dialog());
		assert(sql('select description from applications where name = ?', 'app' + RUN) === 'edited', 'edit stored');
		assert((await row('app' + RUN).innerText()).includes('edited'), 'edit listed');
		await row('app' + RUN).locator('button:text-is("Remove")').click();
		await idle();
		assert(sql('select count(*) from applications where name = ?', 'app' + RUN) === '0', 'application removed');
	}],
	['a single and a COMPSs job submitted with stage-in, stage-out, logs and credentials; the single one stages out to gcubestorage', async () => {
		await asUser();
		const inputText = 'input of ' + RUN + '\n';
		fs.writeFileSync(path.join(FTP_ROOT, 'in-' + RUN + '.txt'), inputText);
		fs.mkdirSync(path.join(FTP_ROOT, 'logs-' + RUN), { mode: 0o777 });
		await tab('Storage');
		await fill('Endpoint, e.g. ftp://127.0.0.1:2121', GCUBE);
		await press('Add storage');
		await defineApplication('single' + RUN, false);
		await defineApplication('compss' + RUN, true);
		let single;
		for (const compss of [false, true]) {
			const id = await submitJob((compss ? 'compss' : 'single') + RUN, compss, compss ? FTP : GCUBE);
			assert(await row(id).count(), 'job listed');
			const jsdl = sql('select jsdl from jobs where id = ?', id);
			for (const s of [':2121/in-' + RUN + '.txt', (compss ? ':2121' : '@' + RUN) + '/out-' + RUN, ':2121/logs-' + RUN + '/', '>hello<', '>world<']) {
				assert(jsdl.includes(s), `job ${id} JSDL holds ${s}`);
			}
			assert(sql('select type from jobs where id = ?', id) !== '', 'job type stored');
			if (!compss) single = id;
		}
		const status = await jobRowUntil(single, /FINISHED|FAILED/, 90, 2000);
		assert(status.includes('FINISHED'), `job ${single} FINISHED: ` + status);
		const out = path.join(GCUBE_ROOT, RUN, 'out-' + RUN + '-s.txt');
		assert(fs.existsSync(out) && fs.readFileSync(out, 'utf8') === inputText, 'output arrived in ' + out);
	}],
	['a job resubmitted from the list with its values filled in, and cancelled', async () => {
		await asUser();
		await tab('Jobs');
		const first = row('single' + RUN);
		const old = (await first.innerText()).split(/\s/)[0];
		await first.locator('button:text-is("Resubmit")').click();
		await idle();
		const d = dialog();
		assert(await d.locator('input[placeholder="Select an application"]').inputValue() === 'single' + RUN, 'application filled in');
		await tab('Data', d);
		assert((await d.innerText()).includes(FTP), 'stage-in storage filled in');
		assert(await d.locator('input[placeholder="Logs folder, e.g. /logs/"]').inputValue() === '/logs-' + RUN + '/', 'logs filled in');
		await press('Submit', d);
		const id = ((await message()).match(/Job (\S+) has been created/) || [])[1];
		assert(id && id !== old && (await row(id).count()), 'resubmitted job listed');
		await row(id).locator('button:text-is("Cancel")').click();
		await idle();
		assert((await jobRowUntil(id, /CANCELLED/, 20, 500)).includes('CANCELLED'), 'job cancelled');
	}],
	['a job opens in monitoring', async () => {
		await asUser();
		await tab('Jobs');
		const r = row('compss' + RUN);
		const id = (await r.innerText()).split(/\s/)[0];
		await r.locator('button:text-is("Monitor")').click();
		await idle();
		const d = dialog();
		assert((await d.innerText()).includes('Job monitoring') && (await d.innerText()).includes(id), 'monitoring shows the job');
		assert((await d.innerText()).includes('Share of cores'), 'monitoring shows its share');
		await d.locator('.z-window-close').click();
		await idle();
	}],
	['admin lists the users and removes one', async () => {
		await asUser(ADMIN, ADMIN_PWD);
		await tab('Users');
		await row(USER).locator('button:text-is("Remove")').click();
		await idle();
		assert(!(await row(USER).count()), 'user gone from the list');
		assert(sql('select count(*) from users where username = ?', USER) === '0', 'user removed');
	}],
];

(async () => {
	const browser = await chromium.launch({ executablePath: process.env.CHROMIUM || '/usr/bin/chromium',
		args: ['--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run', '--disable-background-networking',
			'--disable-component-update', '--disable-sync'] });
	page = await browser.newPage({ viewport: { width: 1300, height: 1000 } });
	page.setDefaultTimeout(15000);
	let passed = 0, failed = 0;
	for (const [name, run] of checks) {
		try {
			await run();
			passed++;
			console.log('ok   ' + name);
		} catch (e) {
			failed++;
			console.log('FAIL ' + name + ': ' + e.message.split('\n')[0]);
			await page.screenshot({ path: path.join(TMP, 'fail-' + failed + '.png') });
		}
	}
	await browser.close();
	console.log(`screens: ${passed} passed, ${failed} failed`);
	process.exit(failed ? 1 : 0);
})();
